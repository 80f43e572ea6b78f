/*
 * Replacement for the Aliyun push SDK's CPushMessage (its cloud server can't be had here): a custom
 * message as MessageReceiver.onMessage receives it.
 */
package com.alibaba.sdk.android.push.notification

class CPushMessage(
  val messageId: String?,
  val appId: String?,
  val title: String?,
  val content: String?,
  val traceInfo: String?,
)
