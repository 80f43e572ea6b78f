/*
 * Stand-in for React Native's bridge (a host runtime with a native JS engine, not served here): the
 * members that the native modules call. The host creates the ReactApplicationContext, sets its
 * current activity, and calls @ReactMethod functions with a Promise of its own.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  @Volatile
  var currentActivity: Activity? = null
}

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  protected val currentActivity: Activity?
    get() = reactApplicationContext.currentActivity
}

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) {
    put(key, value)
  }
}

object Arguments {
  @JvmStatic
  fun createMap() = WritableMap()
}
