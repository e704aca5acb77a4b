/*
 * Runs the module as an app host would. It reads module class names from the android.modules array
 * of expo-module.config.json, builds each by reflection with an app context holding a Robolectric
 * activity, and keys their definitions by name. It then pairs a classic and a BLE printer and
 * drives JiaPosBluetooth through listing, connect, write, disconnect, settings and a bad address.
 * Each result or rejection is printed, with the bytes each printer received printed after its
 * write.
 */
package expo.modules.jiaposbluetooth

import android.app.Activity
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.util.Base64
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part: registers the modules that expo-module.config.json names, hands them an app
 * context with an activity, and calls JiaPosBluetooth's functions by name as the app's JavaScript
 * does, with a classic and a BLE printer stood in by Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner::class)
class JiaPosBluetoothExample {
  @Test
  fun run() {
    // setup() takes the activity through create, start and resume, so it can record the settings
    // intent that is read back at the end.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // The path is relative to the working directory, so the run must start from the folder that
    // holds the config.
    val modules = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    // Each entry must name a Module subclass with a no-argument constructor; otherwise forName,
    // newInstance or the cast throws and the run stops.
    val host = (0 until modules.length()).map {
      (Class.forName(modules.getString(it)).getDeclaredConstructor().newInstance() as Module)
        .apply { appContext = AppContext(activity) }.definition()
    }.associateBy { it.name }
    val js = host.getValue("JiaPosBluetooth")
    fun call(function: String, vararg args: Any?) {
      // Turning exceptions into text lets a rejection print as "rejected: message" without
      // stopping the calls that follow.
      val result = try { js.call(function, *args) } catch (error: Exception) { "rejected: ${error.message}" }
      println("$function(${args.joinToString()}) -> $result")
    }
    // Control bytes become readable here: the receipt's leading ESC @ shows as "ESC@" and each
    // newline as \n.
    fun shown(bytes: ByteArray) = bytes.decodeToString().replace("\u001b", "ESC").replace("\n", "\\n")

    shadowOf(Printers.adapter).setEnabled(true)
    val bleChunks = mutableListOf<ByteArray>()
    val classic = Printers.printer("00:11:22:33:44:55", "Counter printer")
    Printers.pair(classic, Printers.blePrinter("66:77:88:99:AA:BB", "Kitchen printer", PROPERTY_WRITE, bleChunks))
    val receipt = Base64.encodeToString("\u001b@JIA POS\nCoffee   3.50\nTotal    3.50\n\n\n".toByteArray(), Base64.NO_WRAP)

    call("getPairedDevices")
    call("connect", "00:11:22:33:44:55")
    call("write", receipt)
    println("  Counter printer received: ${shown(Printers.sppReceived(classic))}")
    // This address is lower case, while the printer was created with upper case.
    call("connect", "66:77:88:99:aa:bb")
    call("write", receipt)
    println("  Kitchen printer received ${bleChunks.size} chunks: ${bleChunks.joinToString(" | ", transform = ::shown)}")
    call("disconnect")
    call("openBluetoothSettings")
    println("  started: ${shadowOf(activity).nextStartedActivity}")
    // This malformed address is expected to print as a rejection.
    call("connect", "not-an-address")
  }
}
