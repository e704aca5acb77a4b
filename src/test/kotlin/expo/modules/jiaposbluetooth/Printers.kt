package expo.modules.jiaposbluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/** Receipt printers stood in by Robolectric's Bluetooth shadows. */
object Printers {
  val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

  fun pair(vararg printers: BluetoothDevice) = shadowOf(adapter).setBondedDevices(printers.toSet())

  fun printer(address: String, name: String?, type: Int = BluetoothDevice.DEVICE_TYPE_CLASSIC): BluetoothDevice =
    adapter.getRemoteDevice(address).also {
      shadowOf(it).setName(name)
      shadowOf(it).setType(type)
    }

  /** What a classic printer has received on the SPP socket that the shadows hand out. */
  fun sppReceived(printer: BluetoothDevice): ByteArray {
    val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
    return sink.readNBytes(sink.available())
  }

  /** A BLE printer with one characteristic of the given properties, which adds each chunk written to it to [chunks]. */
  fun blePrinter(address: String, name: String, properties: Int, chunks: MutableList<ByteArray>): BluetoothDevice {
    val characteristic = object : BluetoothGattCharacteristic(UUID.randomUUID(), properties, 0) {
      @Deprecated("Deprecated in Java")
      override fun setValue(value: ByteArray) = super.setValue(value).also { chunks += value }
    }
    val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    service.addCharacteristic(characteristic)
    return printer(address, name, BluetoothDevice.DEVICE_TYPE_LE).also {
      shadowOf(it).setGattConnectionInterceptor { gatt ->
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(address)
      }
    }
  }
}
