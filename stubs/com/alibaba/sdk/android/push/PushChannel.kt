/*
 * Replacement for the Aliyun push cloud and its channel to the device (the server can't be had
 * here): deliver sends one push of the given kind to the app's MessageReceiver as the broadcast
 * that the manifest declares, with its fields (title, summary, messageId, content, openType, ...)
 * and the sender's extras.
 */
package com.alibaba.sdk.android.push

import android.content.Context
import android.content.Intent

object PushChannel {
  const val ACTION_RECEIVE = "com.alibaba.sdk.android.push.RECEIVE"
  const val ACTION_NOTIFICATION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED"
  const val ACTION_NOTIFICATION_REMOVED = "com.alibaba.push2.action.NOTIFICATION_REMOVED"
  const val EXTRA_KIND = "kind"
  const val EXTRA_EXTRAS = "extras"

  /** The kinds of push, each with the action that carries it. */
  val KINDS = mapOf(
    "notification" to ACTION_RECEIVE,
    "message" to ACTION_RECEIVE,
    "inapp" to ACTION_RECEIVE,
    "opened" to ACTION_NOTIFICATION_OPENED,
    "noaction" to ACTION_NOTIFICATION_OPENED,
    "removed" to ACTION_NOTIFICATION_REMOVED,
  )

  fun deliver(context: Context, kind: String, fields: Map<String, String>, extras: Map<String, String> = emptyMap()) {
    val action = requireNotNull(KINDS[kind]) { "Unknown push kind: $kind" }
    val intent = Intent(action).setPackage(context.packageName).putExtra(EXTRA_KIND, kind)
    fields.forEach { (key, value) -> intent.putExtra(key, value) }
    intent.putExtra(EXTRA_EXTRAS, HashMap(extras))
    context.sendBroadcast(intent)
  }
}
