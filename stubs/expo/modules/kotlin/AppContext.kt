/*
 * Stand-in for Expo modules core's AppContext (a host runtime, not served here): the React context
 * the modules see, and the host's listener for the events they send.
 */
package expo.modules.kotlin

import android.content.Context

class AppContext(
  val reactContext: Context?,
  internal val onEvent: (moduleName: String, eventName: String, body: Map<String, Any?>?) -> Unit,
)
