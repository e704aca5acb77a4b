/*
 * Checks JiaPosBluetoothModule under Robolectric by calling its functions by name, as JavaScript
 * does. Each test checks what a call returns, the bytes the stood-in printers receive, or the
 * rejection message. Every test gets a fresh module, activity and enabled adapter. The activity
 * goes into the app context only in tests that need it, so its absence can also be tested. Some
 * failures put a general message on the exception and the specific reason on its cause, so those
 * tests check both.
 */
package expo.modules.jiaposbluetooth

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.provider.Settings
import android.util.Base64
import expo.modules.jiaposbluetooth.Printers.adapter
import expo.modules.jiaposbluetooth.Printers.blePrinter
import expo.modules.jiaposbluetooth.Printers.pair
import expo.modules.jiaposbluetooth.Printers.printer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class JiaPosBluetoothModuleTest {
  private val module = JiaPosBluetoothModule()
  private val js = module.definition()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * The receipt is 44 bytes: ESC @ (2), three text lines of 15, 12 and 10 bytes, each followed by
   * a newline, and two more newlines.
   */
  private val receipt = "\u001b@JIA POS receipt\nTotal: 12.50\nThank you!\n\n\n".toByteArray()
  private val base64 = Base64.encodeToString(receipt, Base64.NO_WRAP)

  /**
   * This runs after the field initializers, so every test starts with Bluetooth on unless the test
   * turns it off.
   */
  init {
    shadowOf(adapter).setEnabled(true)
  }

  /**
   * Any Exception subclass passes, and the thrown exception is returned so its message and cause
   * can be checked.
   */
  private fun rejection(function: String, vararg args: Any?): Throwable =
    assertThrows(Exception::class.java) { js.call(function, *args) }

  @Test
  fun getPairedDevicesSortsByNameIgnoringCase() {
    // The printer with a null name is expected to be listed as "Bluetooth printer". Ignoring case
    // gives the order Alpha, beta, Bluetooth printer, Zebra, because "be" sorts before "bl".
    pair(printer("00:00:00:00:00:01", "Zebra"), printer("00:00:00:00:00:02", null),
      printer("00:00:00:00:00:03", "beta"), printer("00:00:00:00:00:04", "Alpha"))
    assertEquals(
      listOf("04" to "Alpha", "03" to "beta", "02" to "Bluetooth printer", "01" to "Zebra"),
      (js.call("getPairedDevices") as List<*>).map { it as Map<*, *>; (it["address"] as String).takeLast(2) to it["name"] }
    )
  }

  @Test
  fun connectAndWriteToClassicPrinter() {
    val classic = printer("00:11:22:AA:BB:CC", "Classic")
    // The lower-case address must still find the device created in upper case.
    assertEquals(true, js.call("connect", "00:11:22:aa:bb:cc"))
    assertEquals(true, js.call("write", base64))
    assertArrayEquals(receipt, Printers.sppReceived(classic))
  }

  @Test
  fun connectAndWriteToBlePrinterIn20ByteChunks() {
    // Only BLE connections need a current activity; the classic test never sets one.
    module.appContext.currentActivity = activity
    val chunks = mutableListOf<ByteArray>()
    blePrinter("00:11:22:AA:BB:DD", "BLE", PROPERTY_WRITE, chunks)
    js.call("connect", "00:11:22:AA:BB:DD")
    assertEquals(true, js.call("write", base64))
    // 44 bytes split as 20, 20 and 44 − 40 = 4.
    assertEquals(listOf(20, 20, receipt.size - 40), chunks.map { it.size })
    // Joining the chunks back into the receipt proves they arrived in order with no bytes lost.
    assertArrayEquals(receipt, chunks.reduce(ByteArray::plus))
  }

  @Test
  fun failedBleWriteDropsTheConnection() {
    module.appContext.currentActivity = activity
    val printer = blePrinter("00:11:22:AA:BB:DD", "BLE", PROPERTY_WRITE, mutableListOf())
    js.call("connect", "00:11:22:AA:BB:DD")
    // single() also asserts that exactly one GATT connection was opened.
    val gatt = shadowOf(shadowOf(printer).bluetoothGatts.single())
    gatt.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
    assertEquals("Android rejected a Bluetooth LE receipt-data write.", rejection("write", base64).cause?.message)
    assertTrue(gatt.isClosed)
    // Writes are allowed to succeed again, so the next rejection can only come from the dropped
    // connection.
    gatt.setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS)
    assertEquals("No Bluetooth printer is connected.", rejection("write", base64).cause?.message)
  }

  @Test
  fun writeFailsAfterDisconnect() {
    printer("00:11:22:AA:BB:CC", "Classic")
    js.call("connect", "00:11:22:AA:BB:CC")
    assertEquals(true, js.call("disconnect"))
    val error = rejection("write", base64)
    assertEquals("Could not send receipt data to the printer. Reconnect the printer and try again.", error.message)
    assertEquals("No Bluetooth printer is connected.", error.cause?.message)
  }

  @Test
  fun openBluetoothSettingsStartsSettingsFromCurrentActivity() {
    module.appContext.currentActivity = activity
    assertEquals(true, js.call("openBluetoothSettings"))
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
  }

  @Test
  fun adapterMissingOrOffRejects() {
    // The adapter is turned off first, then reported as unsupported, so each check gets its own
    // message.
    shadowOf(adapter).setEnabled(false)
    assertEquals("Turn on Bluetooth on this Android device, then try again.", rejection("getPairedDevices").message)
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    assertEquals("This Android device does not have Bluetooth hardware.", rejection("connect", "00:11:22:AA:BB:CC").message)
  }

  @Test
  fun invalidInputRejects() {
    assertEquals("The selected Bluetooth printer address is invalid.", rejection("connect", "00:11:22:AA:BB").message)
    assertEquals("The receipt data could not be decoded.", rejection("write", "not base64!").message)
  }

  @Test
  fun missingNearbyDevicesPermissionRejects() {
    val classic = printer("00:11:22:AA:BB:CC", "Classic")
    pair(classic)
    // The shadow throws SecurityException on access to this device, which stands in for a denied
    // Nearby devices permission.
    shadowOf(classic).setShouldThrowSecurityExceptions(true)
    assertEquals("Allow Nearby devices permission for JIA POS to see paired printers.", rejection("getPairedDevices").message)
    assertEquals("Allow Nearby devices permission for JIA POS to connect to the printer.",
      rejection("connect", "00:11:22:AA:BB:CC").message)
  }

  @Test
  fun noCurrentActivityRejects() {
    assertEquals("Android Bluetooth settings cannot be opened right now.", rejection("openBluetoothSettings").message)
    blePrinter("00:11:22:AA:BB:DD", "BLE", PROPERTY_WRITE, mutableListOf())
    // The settings check above runs with no activity, and the BLE connect fails for the same
    // reason.
    assertEquals("The Android app is not ready to connect to Bluetooth.", rejection("connect", "00:11:22:AA:BB:DD").cause?.message)
  }

  @Test
  fun blePrinterWithoutWritableCharacteristicRejects() {
    module.appContext.currentActivity = activity
    // The printer's only characteristic is read-only.
    blePrinter("00:11:22:AA:BB:DD", "BLE", PROPERTY_READ, mutableListOf())
    val error = rejection("connect", "00:11:22:AA:BB:DD")
    assertEquals("Could not connect to this printer over Bluetooth. Make sure it is paired, powered on, nearby, and accepts ESC/POS receipts.", error.message)
    assertEquals("This printer has no writable Bluetooth LE characteristic.", error.cause?.message)
  }
}
