/*
 * Exposes Bluetooth receipt-printer control to JavaScript through an Expo module: listing bonded
 * devices, connecting by MAC address, sending base64-decoded bytes, disconnecting, and opening
 * system Bluetooth settings. Connecting first tears down any existing link. Non-LE devices then
 * try a classic RFCOMM socket, secure first and then insecure, and fall back to a GATT connection
 * on a writable characteristic. The live connection is kept in module fields guarded by
 * connectionLock. write takes the GATT path when both the GATT and its characteristic are set, and
 * the socket stream otherwise. Connect failures other than permission errors, and all send
 * failures, call disconnectCurrent so the next call starts from an empty state.
 */
package expo.modules.jiaposbluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class JiaPosBluetoothModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("JiaPosBluetooth")

    AsyncFunction("getPairedDevices") {
      val adapter = requireAdapter()
      try {
        // Each bonded device becomes an address/name map, with a fixed label when the name is
        // null, and the list is sorted case-insensitively by name.
        adapter.bondedDevices.map {
          mapOf(
            "address" to it.address,
            "name" to (it.name ?: "Bluetooth printer")
          )
        }.sortedBy { it["name"]?.lowercase() ?: "" }
      } catch (error: SecurityException) {
        throw IllegalStateException("Allow Nearby devices permission for JIA POS to see paired printers.", error)
      }
    }

    // The pattern needs six colon-separated hex pairs: "00:11:22:aa:BB:cc" passes, while
    // "001122AABBCC" or a dash-separated form is rejected before the adapter is touched.
    AsyncFunction("connect") { address: String ->
      if (!MAC_ADDRESS.matches(address)) {
        throw IllegalArgumentException("The selected Bluetooth printer address is invalid.")
      }

      val adapter = requireAdapter()
      try {
        // getRemoteDevice accepts only upper-case hex, so the lower-case letters the regex allows
        // are normalized here.
        val device = adapter.getRemoteDevice(address.uppercase())
        connectTo(device)
      } catch (error: SecurityException) {
        throw IllegalStateException("Allow Nearby devices permission for JIA POS to connect to the printer.", error)
      } catch (error: Exception) {
        // connectTo may leave a half-built socket or GATT behind, so it is cleared before the
        // error is rethrown.
        disconnectCurrent()
        throw IllegalStateException("Could not connect to this printer over Bluetooth. Make sure it is paired, powered on, nearby, and accepts ESC/POS receipts.", error)
      }
      true
    }

    AsyncFunction("write") { base64: String ->
      val bytes = try {
        Base64.decode(base64, Base64.NO_WRAP)
      } catch (error: IllegalArgumentException) {
        throw IllegalArgumentException("The receipt data could not be decoded.", error)
      }
      // An empty payload returns success without checking that any printer is connected.
      if (bytes.isEmpty()) return@AsyncFunction true
      try {
        // The two fields are snapshotted under the lock so the BLE write itself runs without
        // holding connectionLock.
        val gatt = synchronized(connectionLock) { printerGatt }
        val characteristic = synchronized(connectionLock) { printerGattCharacteristic }
        if (gatt != null && characteristic != null) {
          writeBle(gatt, characteristic, bytes)
        } else {
          // The socket write runs while holding connectionLock, so disconnectCurrent cannot close
          // the stream halfway through a write.
          synchronized(connectionLock) {
            val socket = printerSocket ?: throw IllegalStateException("No Bluetooth printer is connected.")
            if (!socket.isConnected) throw IllegalStateException("The Bluetooth printer connection was lost.")
            val output = printerOutput ?: throw IllegalStateException("The Bluetooth printer connection is not ready.")
            output.write(bytes)
            output.flush()
          }
        }
      } catch (error: Exception) {
        // This also runs for the "not connected" errors above, so any send failure leaves no stale
        // connection.
        disconnectCurrent()
        throw IllegalStateException("Could not send receipt data to the printer. Reconnect the printer and try again.", error)
      }
      true
    }

    AsyncFunction("disconnect") {
      disconnectCurrent()
      true
    }

    AsyncFunction("openBluetoothSettings") {
      val activity = appContext.currentActivity
        ?: throw IllegalStateException("Android Bluetooth settings cannot be opened right now.")
      // startActivity is posted to the UI thread, and the function returns true before the
      // settings screen actually opens.
      activity.runOnUiThread {
        activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
      }
      true
    }
  }

  private fun requireAdapter(): BluetoothAdapter {
    val adapter = BluetoothAdapter.getDefaultAdapter()
      ?: throw IllegalStateException("This Android device does not have Bluetooth hardware.")
    try {
      // isEnabled can throw SecurityException without Bluetooth permission, which is turned into a
      // permission message.
      if (!adapter.isEnabled) throw IllegalStateException("Turn on Bluetooth on this Android device, then try again.")
    } catch (error: SecurityException) {
      throw IllegalStateException("Allow Nearby devices permission for JIA POS to use Bluetooth.", error)
    }
    return adapter
  }

  private fun connectTo(device: BluetoothDevice) {
    // Clearing first keeps at most one socket or GATT connection alive per module.
    disconnectCurrent()
    // Non-LE devices try classic SPP first and fall back to BLE.
    if (device.type != BluetoothDevice.DEVICE_TYPE_LE) {
      try {
        connectClassic(device)
        return
      } catch (_: Exception) {
        disconnectCurrent()
      }
    }
    connectBle(device)
  }

  /**
   * A secure RFCOMM connection is tried first; if it fails, that socket is closed and an insecure
   * one is tried on the same UUID.
   */
  private fun connectClassic(device: BluetoothDevice) {
    var socket: BluetoothSocket? = null
    try {
      socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
      socket.connect()
    } catch (_: Exception) {
      try {
        socket?.close()
      } catch (_: Exception) {
      }
      try {
        socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
        socket.connect()
      } catch (error: Exception) {
        try {
          socket?.close()
        } catch (_: Exception) {
        }
        throw IOException("The printer did not accept a Bluetooth SPP connection.", error)
      }
    }

    if (socket == null) throw IllegalStateException("The printer connection was not created.")
    synchronized(connectionLock) {
      // Socket and stream are published together under the lock, so write never sees one without
      // the other.
      printerSocket = socket
      printerOutput = socket.outputStream
    }
  }

  /**
   * Blocks the calling thread on a one-shot latch for up to 25 seconds while GATT callbacks run on
   * another thread. The first callback that reports failure or a chosen characteristic releases
   * it, and later countDown calls have no effect.
   */
  private fun connectBle(device: BluetoothDevice) {
    val context = appContext.currentActivity?.applicationContext
      ?: throw IllegalStateException("The Android app is not ready to connect to Bluetooth.")
    val latch = CountDownLatch(1)
    var connectedGatt: BluetoothGatt? = null
    val failure = AtomicReference<Throwable?>(null)
    val preferredCharacteristic = AtomicReference<BluetoothGattCharacteristic?>(null)
    val pendingWrite = AtomicReference<GattWriteWaiter?>(null)

    val callback = object : BluetoothGattCallback() {
      override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // A non-success status fails the attempt whatever newState is.
        if (status != BluetoothGatt.GATT_SUCCESS) {
          failure.set(IOException("Bluetooth LE connection failed (status $status)."))
          latch.countDown()
          return
        }
        when (newState) {
          BluetoothProfile.STATE_CONNECTED -> {
            if (!gatt.discoverServices()) {
              failure.set(IOException("Could not inspect the printer's Bluetooth LE services."))
              latch.countDown()
            }
          }
          BluetoothProfile.STATE_DISCONNECTED -> {
            failure.set(IOException("The Bluetooth LE printer disconnected."))
            latch.countDown()
          }
        }
      }

      override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
          failure.set(IOException("Could not read the printer's Bluetooth LE services."))
          latch.countDown()
          return
        }
        // Pick the first writable characteristic, preferring write-without-response.
        val candidate = gatt.services
          .asSequence()
          .flatMap { it.characteristics.asSequence() }
          .filter {
            it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
              BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
          }
          .maxByOrNull {
            // No-response characteristics rank 2 and acknowledged-write ones rank 1. maxByOrNull
            // keeps the first highest, so a write-only characteristic in service A loses to a
            // write-no-response one in service B.
            if (it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) 2 else 1
          }
        if (candidate == null) {
          failure.set(IOException("This printer has no writable Bluetooth LE characteristic."))
        } else {
          preferredCharacteristic.set(candidate)
        }
        latch.countDown()
      }

      override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
      ) {
        // getAndSet completes each waiter at most once. Callbacks that arrive with no waiter set
        // are ignored.
        pendingWrite.getAndSet(null)?.let {
          it.status.set(status)
          it.latch.countDown()
        }
      }
    }

    try {
      // autoConnect is false, so Android makes one direct connection attempt instead of waiting in
      // the background.
      connectedGatt = device.connectGatt(
        context,
        false,
        callback,
        BluetoothDevice.TRANSPORT_LE
      ) ?: throw IOException("Android could not start the Bluetooth LE connection.")

      if (!latch.await(BLE_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        throw IOException("The printer did not respond to the Bluetooth LE connection request.")
      }
      // A recorded failure is thrown before the characteristic check, so the specific callback
      // error is the one reported.
      failure.get()?.let { throw it }
      val characteristic = preferredCharacteristic.get()
        ?: throw IOException("No writable Bluetooth LE printer characteristic was found.")
      val writeType = if (characteristic.properties and
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
      } else {
        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
      }
      synchronized(connectionLock) {
        printerGatt = connectedGatt
        printerGattCharacteristic = characteristic
        printerGattWriteType = writeType
        // The same AtomicReference read by onCharacteristicWrite is stored here, which is how
        // writeBle hands waiters to this connection's callback.
        printerGattWriteWaiter = pendingWrite
      }
    } catch (error: Exception) {
      // The GATT is closed here because the fields were never set, so disconnectCurrent would not
      // reach it.
      try {
        connectedGatt?.disconnect()
        connectedGatt?.close()
      } catch (_: Exception) {
      }
      throw error
    }
  }

  private fun writeBle(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    bytes: ByteArray
  ) {
    // bleWriteLock serializes whole payloads, so chunks from two write calls never interleave.
    // connectionLock is held only for the field reads, so disconnect is not blocked for a whole
    // payload.
    synchronized(bleWriteLock) {
      val writeType = synchronized(connectionLock) { printerGattWriteType }
      val waiterRef = synchronized(connectionLock) { printerGattWriteWaiter }
      // Data is sent in 20-byte chunks; each write waits for its callback before the next one.
      bytes.asList().chunked(20).forEach { chunkList ->
        val chunk = chunkList.toByteArray()
        // The waiter is published before the write is issued so that a callback arriving
        // immediately still finds it. bleWriteLock ensures that only one waiter is pending at a
        // time. Write-without-response also gets the callback, once the stack can take the next
        // write.
        val waiter = GattWriteWaiter(CountDownLatch(1), AtomicInteger(BluetoothGatt.GATT_FAILURE))
          .also { waiterRef?.set(it) }
        // From API 33 the call returns a status code; older releases set the value on the
        // characteristic and return a boolean. For example, 45 bytes go out as 20, 20 and 5 byte
        // writes.
        val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          gatt.writeCharacteristic(characteristic, chunk, writeType) == BluetoothGatt.GATT_SUCCESS
        } else {
          @Suppress("DEPRECATION")
          run {
            characteristic.writeType = writeType
            characteristic.value = chunk
            gatt.writeCharacteristic(characteristic)
          }
        }
        if (!accepted) {
          // The waiter is withdrawn because no callback will come for a rejected write.
          waiterRef?.set(null)
          throw IOException("Android rejected a Bluetooth LE receipt-data write.")
        }
        if (!waiter.latch.await(BLE_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
          // compareAndSet clears the waiter only if the callback has not already taken it.
          waiterRef?.compareAndSet(waiter, null)
          throw IOException("The Bluetooth LE printer did not confirm receipt data.")
        }
        // status starts as GATT_FAILURE, so a chunk passes only when the callback reported
        // success.
        if (waiter.status.get() != BluetoothGatt.GATT_SUCCESS) {
          throw IOException("The Bluetooth LE printer rejected receipt data.")
        }
      }
    }
  }

  private fun disconnectCurrent() {
    synchronized(connectionLock) { closeConnectionLocked() }
  }

  /**
   * Callers must hold connectionLock. Each close has its own try so one failure does not skip the
   * others, and printerGattWriteType is left as is because the next BLE connect overwrites it.
   */
  private fun closeConnectionLocked() {
    try { printerOutput?.flush() } catch (_: Exception) {}
    try { printerOutput?.close() } catch (_: Exception) {}
    try { printerSocket?.close() } catch (_: Exception) {}
    try {
      printerGatt?.disconnect()
      printerGatt?.close()
    } catch (_: Exception) {}
    printerOutput = null
    printerSocket = null
    printerGatt = null
    printerGattCharacteristic = null
    printerGattWriteWaiter = null
  }

  private companion object {
    /**
     * The well-known Serial Port Profile UUID used by both RFCOMM attempts.
     */
    val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    val MAC_ADDRESS = Regex("""^[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}$""")
    /**
     * The connect timeout covers both connection and service discovery; the write timeout applies
     * to each chunk.
     */
    const val BLE_CONNECT_TIMEOUT_SECONDS = 25L
    const val BLE_WRITE_TIMEOUT_SECONDS = 8L
  }

  private val connectionLock = Any()
  private val bleWriteLock = Any()
  private var printerSocket: BluetoothSocket? = null
  private var printerOutput: OutputStream? = null
  private var printerGatt: BluetoothGatt? = null
  private var printerGattCharacteristic: BluetoothGattCharacteristic? = null
  private var printerGattWriteType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
  /**
   * Holds the pending-write slot shared with the active connection's callback; null when no BLE
   * connection is set.
   */
  private var printerGattWriteWaiter: AtomicReference<GattWriteWaiter?>? = null

  /**
   * One per chunk: the callback stores the write status and releases the latch that writeBle waits
   * on.
   */
  private data class GattWriteWaiter(
    val latch: CountDownLatch,
    val status: AtomicInteger
  )
}
