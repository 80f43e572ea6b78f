/*
 * Stand-in for Expo modules core's Module and ModuleDefinition DSL (a host runtime with a native JS
 * engine, not served here). It really runs a module's definition: ModuleHolder, the host's side,
 * gives the module its AppContext, calls its async functions by name with JavaScript's arguments
 * (a trailing Promise parameter is handed the host's promise; otherwise the return value resolves
 * it and a throw rejects it), runs OnCreate / OnDestroy, and passes sendEvent on to the host.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

abstract class Module {
  lateinit var appContext: AppContext
  internal var name = ""

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.onEvent(this.name, name, body)
  }
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data

class ModuleDefinitionData {
  var name = ""
  val events = mutableListOf<String>()
  val functions = LinkedHashMap<String, AsyncFunction>()
  var onCreate: () -> Unit = {}
  var onDestroy: () -> Unit = {}
}

class ModuleDefinitionBuilder {
  val data = ModuleDefinitionData()

  fun Name(name: String) {
    data.name = name
  }

  fun Events(vararg names: String) {
    data.events += names
  }

  fun OnCreate(body: () -> Unit) {
    data.onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    data.onDestroy = body
  }

  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) =
    add(name, emptyList()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(P0::class)) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(P0::class, P1::class)) { body(it[0] as P0, it[1] as P1) }

  fun add(name: String, types: List<KClass<*>>, body: (List<Any?>) -> Any?) {
    data.functions[name] = AsyncFunction(name, types, body)
  }
}

class AsyncFunction(val name: String, private val types: List<KClass<*>>, private val body: (List<Any?>) -> Any?) {
  fun call(args: List<Any?>, promise: Promise) {
    val takesPromise = types.lastOrNull() == Promise::class
    val argTypes = if (takesPromise) types.dropLast(1) else types
    try {
      require(args.size == argTypes.size) { "$name takes ${argTypes.size} arguments, got ${args.size}" }
      val converted = args.zip(argTypes) { value, type -> convert(value, type) }
      val result = body(if (takesPromise) converted + promise else converted)
      if (!takesPromise) promise.resolve(result.takeUnless { it == Unit })
    } catch (error: Throwable) {
      promise.reject("ERR_UNEXPECTED", error.message, error)
    }
  }

  // JavaScript numbers arrive as any Number (or as typed text from the host) and become the Int the
  // function declares.
  private fun convert(value: Any?, type: KClass<*>): Any? = when {
    value == null || type.javaObjectType.isInstance(value) -> value
    type == Int::class -> (value as? Number)?.toInt() ?: value.toString().toInt()
    else -> throw IllegalArgumentException("$name: cannot convert $value to ${type.simpleName}")
  }
}

class ModuleHolder(val module: Module, appContext: AppContext) {
  val definition: ModuleDefinitionData

  init {
    module.appContext = appContext
    definition = module.definition()
    module.name = definition.name
  }

  val name get() = definition.name

  fun onCreate() = definition.onCreate()

  fun onDestroy() = definition.onDestroy()

  fun call(function: String, args: List<Any?>, promise: Promise) {
    val asyncFunction = definition.functions[function]
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "$name.$function is not a function", null)
    asyncFunction.call(args, promise)
  }
}
