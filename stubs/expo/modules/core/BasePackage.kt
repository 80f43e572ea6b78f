/*
 * Stand-in for Expo modules core's BasePackage (a host runtime, not served here): a package hands
 * the host its application lifecycle listeners.
 */
package expo.modules.core

import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener

open class BasePackage {
  open fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
    emptyList()
}
