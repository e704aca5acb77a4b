// Stand-in for Expo's module core (expo-modules-core), which cannot be had here: only what
// JiaPosBluetoothModule calls, and the host's side, which calls its functions by name as the app's
// JavaScript does.
package expo.modules.kotlin.modules

import android.app.Activity

/** The host's app context; the host sets the current activity. */
class AppContext(var currentActivity: Activity? = null)

abstract class Module {
  var appContext = AppContext()

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, private val functions: Map<String, (List<Any?>) -> Any?>) {
  /**
   * Calls a function with the arguments that JavaScript passes. Its value is what the promise
   * resolves with; its exception is what the promise rejects with.
   */
  fun call(function: String, vararg args: Any?): Any? =
    (functions[function] ?: throw IllegalArgumentException("No function $function in module $name"))(args.toList())
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) {
    functions[name] = { body(it[0] as P0) }
  }

  fun build() = ModuleDefinitionData(name, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
