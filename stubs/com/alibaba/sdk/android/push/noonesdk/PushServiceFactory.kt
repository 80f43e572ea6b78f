/*
 * Replacement for the Aliyun push SDK (its cloud server can't be had here): init binds the push
 * service to the application; getCloudPushService hands it out, and throws before init.
 */
package com.alibaba.sdk.android.push.noonesdk

import android.content.Context
import com.alibaba.sdk.android.push.CloudPushService

object PushServiceFactory {
  @Volatile
  private var service: CloudPushService? = null

  @JvmStatic
  fun init(context: Context) {
    service = CloudPushService(context.applicationContext)
  }

  @JvmStatic
  fun getCloudPushService(): CloudPushService =
    service ?: throw IllegalStateException("PushServiceFactory.init has not been called")
}
