/*
 * Replacement for the Aliyun push SDK's CloudPushService (its cloud server can't be had here).
 * register gives the device an id that it generates once and keeps in the app's preferences, and
 * fails with no network connection; bindAccount / unbindAccount keep the device's account there,
 * and fail before registration, with no network connection, or (bind) for an empty account. Each
 * answers through its CommonCallback.
 */
package com.alibaba.sdk.android.push

import android.content.Context
import android.net.ConnectivityManager
import java.util.UUID

class CloudPushService(private val context: Context) {
  private val prefs = context.getSharedPreferences("aliyun_push", Context.MODE_PRIVATE)

  val deviceId: String?
    get() = prefs.getString(KEY_DEVICE_ID, null)

  fun register(context: Context, callback: CommonCallback) {
    if (!isOnline()) return callback.onFailed(ERROR_NETWORK, "No network connection")
    val id = deviceId ?: UUID.randomUUID().toString().replace("-", "").also {
      prefs.edit().putString(KEY_DEVICE_ID, it).apply()
    }
    callback.onSuccess(id)
  }

  fun bindAccount(account: String?, callback: CommonCallback) {
    val error = checkReady() ?: if (account.isNullOrEmpty()) ERROR_ACCOUNT to "Account is empty" else null
    if (error != null) return callback.onFailed(error.first, error.second)
    prefs.edit().putString(KEY_ACCOUNT, account).apply()
    callback.onSuccess(account)
  }

  fun unbindAccount(callback: CommonCallback) {
    val error = checkReady()
    if (error != null) return callback.onFailed(error.first, error.second)
    val account = prefs.getString(KEY_ACCOUNT, null)
    prefs.edit().remove(KEY_ACCOUNT).apply()
    callback.onSuccess(account)
  }

  private fun checkReady(): Pair<String, String>? = when {
    deviceId == null -> ERROR_NOT_REGISTERED to "Device is not registered"
    !isOnline() -> ERROR_NETWORK to "No network connection"
    else -> null
  }

  @Suppress("DEPRECATION")
  private fun isOnline(): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
  }

  private companion object {
    const val KEY_DEVICE_ID = "deviceId"
    const val KEY_ACCOUNT = "account"
    const val ERROR_NETWORK = "NETWORK_UNAVAILABLE"
    const val ERROR_NOT_REGISTERED = "DEVICE_NOT_REGISTERED"
    const val ERROR_ACCOUNT = "INVALID_ACCOUNT"
  }
}
