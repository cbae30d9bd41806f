// Stand-in for Expo modules core and React Native, the hosts that load the module: the members it calls,
// and ExpoHost, which loads the modules named in expo-module.config.json and calls their AsyncFunctions
// by name as JavaScript does.
package expo.modules.kotlin.modules

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.ActivityProvider
import expo.modules.kotlin.AppContext
import java.io.File
import org.json.JSONObject

abstract class Module {
  lateinit var appContext: AppContext
  abstract fun definition(): ModuleDefinitionBuilder
}

class ModuleDefinitionBuilder {
  var name = ""
  val asyncFunctions = mutableMapOf<String, suspend (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)
}

class AsyncFunctionBuilder(val builder: ModuleDefinitionBuilder, val name: String)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

/** The host's part: loads each module that the config names and calls its functions by name. */
class ExpoHost(application: Application, var currentActivity: Activity?) {
  private val appContext = AppContext(ReactApplicationContext(application), object : ActivityProvider {
    override val currentActivity get() = this@ExpoHost.currentActivity
  })

  val modules: List<Module> = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules").let { names ->
    (0 until names.length()).map { i ->
      (Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module).also { it.appContext = appContext }
    }
  }
  private val definitions = modules.map { it.definition() }.associateBy { it.name }

  suspend fun call(module: String, function: String, vararg args: Any?): Any? =
    definitions.getValue(module).asyncFunctions.getValue(function)(args.toList())
}
