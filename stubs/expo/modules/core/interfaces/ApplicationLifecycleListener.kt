/*
 * Stand-in for Expo modules core's ApplicationLifecycleListener (a host runtime, not served here):
 * the host calls onCreate when the application is created.
 */
package expo.modules.core.interfaces

import android.app.Application

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}
}
