/*
 * Stand-in for Expo modules core's Promise (a host runtime, not served here): how an async function
 * answers JavaScript. The host implements it to receive results and rejections.
 */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
