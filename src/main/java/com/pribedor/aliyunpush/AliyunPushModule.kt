/*
 * Exposes the Aliyun push service to JavaScript as an Expo module named AliyunPush, offering an
 * availability check, a device id lookup and account bind/unbind, each answered through a promise.
 * Every function first checks AliyunPushInitializer.isInitialized(). getDeviceId both reads and
 * fills AliyunPushInitializer.cachedDeviceId, so that cache is shared state. Bind and unbind
 * settle their promise from the SDK's CommonCallback rather than on return. The module registers
 * itself with AliyunPushEventBus on create, removes itself on destroy, and declares the five event
 * names it may emit.
 */
package com.pribedor.aliyunpush

import android.text.TextUtils
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AliyunPushModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("AliyunPush")

    Events(
      EVENT_DEVICE_ID_READY,
      EVENT_REGISTER_FAILED,
      EVENT_NOTIFICATION_OPENED,
      EVENT_NOTIFICATION_REMOVED,
      EVENT_MESSAGE_RECEIVED
    )

    AsyncFunction("isAvailable") { promise: Promise ->
      promise.resolve(AliyunPushInitializer.isInitialized())
    }

    AsyncFunction("getDeviceId") { promise: Promise ->
      if (!AliyunPushInitializer.isInitialized()) {
        // When not initialized this resolves null instead of rejecting, unlike bindAccount and
        // unbindAccount, so callers see "no id" rather than an error.
        promise.resolve(null)
        return@AsyncFunction
      }

      val cachedDeviceId = AliyunPushInitializer.cachedDeviceId
      // TextUtils.isEmpty is true for both null and "", so an empty cached value falls through to
      // the SDK query.
      if (!TextUtils.isEmpty(cachedDeviceId)) {
        promise.resolve(cachedDeviceId)
        return@AsyncFunction
      }

      try {
        val deviceId = PushServiceFactory.getCloudPushService().deviceId
        if (!TextUtils.isEmpty(deviceId)) {
          // Only a non-empty id is cached, and later calls return it without querying the SDK.
          AliyunPushInitializer.cachedDeviceId = deviceId
          promise.resolve(deviceId)
        } else {
          promise.resolve(null)
        }
      } catch (error: Throwable) {
        promise.reject(
          "ALIYUN_PUSH_DEVICE_ID_ERROR",
          error.message ?: "unknown",
          error
        )
      }
    }

    AsyncFunction("bindAccount") { account: String, promise: Promise ->
      if (!AliyunPushInitializer.isInitialized()) {
        promise.reject("ALIYUN_PUSH_NOT_INIT", "Aliyun Push not initialized", null)
        return@AsyncFunction
      }
      try {
        PushServiceFactory.getCloudPushService().bindAccount(account, object : CommonCallback {
          override fun onSuccess(response: String?) {
            // A null response resolves as "", so success always yields a string.
            promise.resolve(response ?: "")
          }

          override fun onFailed(errorCode: String?, errorMessage: String?) {
            // A null code or message from the SDK is replaced with a module default. The catch
            // below handles only exceptions thrown by the call itself, under a different code.
            promise.reject(
              errorCode ?: "ALIYUN_PUSH_BIND_FAILED",
              errorMessage ?: "bindAccount failed",
              null
            )
          }
        })
      } catch (error: Throwable) {
        promise.reject("ALIYUN_PUSH_BIND_ERROR", error.message ?: "unknown", error)
      }
    }

    AsyncFunction("unbindAccount") { promise: Promise ->
      if (!AliyunPushInitializer.isInitialized()) {
        promise.reject("ALIYUN_PUSH_NOT_INIT", "Aliyun Push not initialized", null)
        return@AsyncFunction
      }
      try {
        PushServiceFactory.getCloudPushService().unbindAccount(object : CommonCallback {
          override fun onSuccess(response: String?) {
            promise.resolve(response ?: "")
          }

          override fun onFailed(errorCode: String?, errorMessage: String?) {
            promise.reject(
              errorCode ?: "ALIYUN_PUSH_UNBIND_FAILED",
              errorMessage ?: "unbindAccount failed",
              null
            )
          }
        })
      } catch (error: Throwable) {
        promise.reject("ALIYUN_PUSH_UNBIND_ERROR", error.message ?: "unknown", error)
      }
    }

    OnCreate {
      // This passes this module instance to the bus, and OnDestroy unbinds the same instance.
      AliyunPushEventBus.bind(this@AliyunPushModule)
    }

    OnDestroy {
      AliyunPushEventBus.unbind(this@AliyunPushModule)
    }
  }

  companion object {
    /**
     * These constants are the names listed in Events above, and JavaScript listeners must use them
     * exactly.
     */
    const val EVENT_DEVICE_ID_READY = "onDeviceIdReady"
    const val EVENT_REGISTER_FAILED = "onRegisterFailed"
    const val EVENT_NOTIFICATION_OPENED = "onNotificationOpened"
    const val EVENT_NOTIFICATION_REMOVED = "onNotificationRemoved"
    const val EVENT_MESSAGE_RECEIVED = "onMessageReceived"
  }
}
