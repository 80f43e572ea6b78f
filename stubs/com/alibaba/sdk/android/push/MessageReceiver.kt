/*
 * Replacement for the Aliyun push SDK's MessageReceiver (its cloud server can't be had here): the
 * BroadcastReceiver that turns a push delivered by PushChannel into the matching callback. Opened
 * and clicked-with-no-action notifications get their extras as a JSON string, the others as a map.
 */
package com.alibaba.sdk.android.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alibaba.sdk.android.push.notification.CPushMessage
import org.json.JSONObject

abstract class MessageReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    val extras = (intent.getSerializableExtra(PushChannel.EXTRA_EXTRAS) as? Map<String, String>).orEmpty().toMutableMap()
    fun field(name: String) = intent.getStringExtra(name)
    val title = field("title")
    val summary = field("summary")
    when (intent.getStringExtra(PushChannel.EXTRA_KIND)) {
      "notification" -> onNotification(context, title, summary, extras)
      "message" -> onMessage(
        context,
        CPushMessage(field("messageId"), field("appId"), title, field("content"), field("traceInfo")),
      )
      "inapp" -> onNotificationReceivedInApp(
        context, title, summary, extras, field("openType")?.toIntOrNull() ?: 0, field("openActivity"), field("openUrl"),
      )
      "opened" -> onNotificationOpened(context, title, summary, JSONObject(extras as Map<*, *>).toString())
      "noaction" -> onNotificationClickedWithNoAction(context, title, summary, JSONObject(extras as Map<*, *>).toString())
      "removed" -> onNotificationRemoved(context, field("messageId"))
    }
  }

  protected abstract fun onNotification(
    context: Context, title: String?, summary: String?, extraMap: MutableMap<String, String>?,
  )

  protected abstract fun onMessage(context: Context, message: CPushMessage?)

  protected abstract fun onNotificationOpened(context: Context, title: String?, summary: String?, extraMap: String?)

  protected abstract fun onNotificationClickedWithNoAction(
    context: Context, title: String?, summary: String?, extraMap: String?,
  )

  protected abstract fun onNotificationRemoved(context: Context, messageId: String?)

  protected abstract fun onNotificationReceivedInApp(
    context: Context, title: String?, summary: String?, extraMap: MutableMap<String, String>?,
    openType: Int, openActivity: String?, openUrl: String?,
  )
}
