package expo.modules.jiaposbluetooth;

public final class R {
  private R() {
  }
}
