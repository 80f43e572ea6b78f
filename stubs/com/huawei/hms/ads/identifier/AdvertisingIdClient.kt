/*
 * Stand-in for Huawei's ads identifier client (an ad service, not rebuilt here): the device's ad id
 * and limit-tracking flag are read from its global settings "pps_oaid" and "pps_track_limit"; with
 * no id there the service is taken to be absent and the call throws. responseDelayMs plays a slow
 * service.
 */
package com.huawei.hms.ads.identifier

import android.content.Context
import android.provider.Settings
import java.io.IOException

object AdvertisingIdClient {
  @Volatile
  var responseDelayMs = 0L

  class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

  @JvmStatic
  fun getAdvertisingIdInfo(context: Context): Info {
    if (responseDelayMs > 0) Thread.sleep(responseDelayMs)
    val resolver = context.contentResolver
    val id = Settings.Global.getString(resolver, "pps_oaid") ?: throw IOException("Ads identifier service not available")
    return Info(id, Settings.Global.getString(resolver, "pps_track_limit") == "true")
  }
}
