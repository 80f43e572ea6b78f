/*
 * Replacement for the Aliyun push SDK (its cloud server can't be had here): how the SDK answers a
 * call, once, with success or an error code and message.
 */
package com.alibaba.sdk.android.push

interface CommonCallback {
  fun onSuccess(response: String?)

  fun onFailed(errorCode: String?, errorMessage: String?)
}
