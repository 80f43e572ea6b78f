/*
 * Starts the Aliyun push SDK when Expo creates the application: creates the notification channel
 * that AliyunPushMessageReceiver posts to, initialises the SDK and registers the device. A
 * registered device id is cached and emitted as onDeviceIdReady, a failed registration as
 * onRegisterFailed, both through AliyunPushEventBus. The companion holds the initialised flag and
 * the device id cache that AliyunPushModule reads.
 */
package com.pribedor.aliyunpush

import android.app.Application
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat

import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import expo.modules.core.interfaces.ApplicationLifecycleListener

class AliyunPushInitializer : ApplicationLifecycleListener {
  override fun onCreate(application: Application) {
    NotificationManagerCompat.from(application).createNotificationChannel(
      NotificationChannelCompat.Builder(AliyunPushMessageReceiver.CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
        .setName("Push notifications")
        .build()
    )

    PushServiceFactory.init(application)
    initialized = true
    PushServiceFactory.getCloudPushService().register(application, object : CommonCallback {
      override fun onSuccess(response: String?) {
        val deviceId = PushServiceFactory.getCloudPushService().deviceId
        Log.i(TAG, "register success deviceId=$deviceId")
        cachedDeviceId = deviceId
        AliyunPushEventBus.emit(
          AliyunPushModule.EVENT_DEVICE_ID_READY,
          Bundle().apply { putString("deviceId", deviceId) }
        )
      }

      override fun onFailed(errorCode: String?, errorMessage: String?) {
        Log.w(TAG, "register failed code=$errorCode message=$errorMessage")
        AliyunPushEventBus.emit(
          AliyunPushModule.EVENT_REGISTER_FAILED,
          Bundle().apply {
            putString("errorCode", errorCode)
            putString("errorMessage", errorMessage)
          }
        )
      }
    })
  }

  companion object {
    private const val TAG = "AliyunPushInitializer"

    @Volatile
    private var initialized = false

    /** Device id from registration or from getDeviceId's SDK query; null until one is known. */
    @Volatile
    var cachedDeviceId: String? = null

    fun isInitialized(): Boolean = initialized
  }
}
