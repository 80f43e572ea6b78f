/*
 * Handles the Aliyun Push SDK's MessageReceiver callbacks. The open, removal, click-with-no-action
 * and message callbacks copy their arguments into a Bundle and pass it to AliyunPushEventBus.emit
 * under a fixed event name. The notification callback emits nothing and instead builds and posts a
 * system-tray notification itself. No state is kept between callbacks; the only shared values are
 * the log tag and channel id in the companion.
 */
package com.pribedor.aliyunpush

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage

/**
 * Receives message lifecycle callbacks from the Aliyun Push SDK and
 * forwards them to JS via [AliyunPushEventBus].
 */
class AliyunPushMessageReceiver : MessageReceiver() {

    /**
     * Forwards title, summary and the extras string unchanged and unparsed; a null argument
     * becomes a null entry in the Bundle rather than a missing key.
     */
    override fun onNotificationOpened(
        context: Context,
        title: String?,
        summary: String?,
        extraMap: String?,
    ) {
        Log.i(TAG, "onNotificationOpened title=$title")
        AliyunPushEventBus.emit(
            AliyunPushModule.EVENT_NOTIFICATION_OPENED,
            Bundle().apply {
                putString("title", title)
                putString("summary", summary)
                putString("extra", extraMap)
            }
        )
    }

    override fun onNotificationRemoved(context: Context, messageId: String?) {
        Log.i(TAG, "onNotificationRemoved messageId=$messageId")
        AliyunPushEventBus.emit(
            AliyunPushModule.EVENT_NOTIFICATION_REMOVED,
            Bundle().apply { putString("messageId", messageId) }
        )
    }

    /**
     * A null message returns before logging, so no event is emitted; otherwise five CPushMessage
     * fields are copied in as strings.
     */
    override fun onMessage(context: Context, message: CPushMessage?) {
        if (message == null) return
        Log.i(TAG, "onMessage messageId=${message.messageId}")
        AliyunPushEventBus.emit(
            AliyunPushModule.EVENT_MESSAGE_RECEIVED,
            Bundle().apply {
                putString("messageId", message.messageId)
                putString("appId", message.appId)
                putString("title", message.title)
                putString("content", message.content)
                putString("traceInfo", message.traceInfo)
            }
        )
    }

    /**
     * This callback does not emit to AliyunPushEventBus; the log shows an extras count of 0 when
     * the map is null, then the tray notification is posted.
     */
    override fun onNotification(
        context: Context,
        title: String?,
        summary: String?,
        extraMap: MutableMap<String, String>?,
    ) {
        Log.i(
            TAG,
            "onNotification title=$title summary=$summary extras=${extraMap?.size ?: 0}"
        )
        postSystemNotification(context, title, summary, extraMap)
    }

    /**
     * Posts a system-tray notification for the push, opening the app's
     * launch activity (with the push extras) when tapped.
     */
    private fun postSystemNotification(
        context: Context,
        title: String?,
        summary: String?,
        extraMap: MutableMap<String, String>?,
    ) {
        try {
            val manager = NotificationManagerCompat.from(context)
            // When notifications are turned off for the app, nothing is built or posted and no
            // exception is raised.
            if (!manager.areNotificationsEnabled()) {
                Log.i(TAG, "areNotificationsEnabled=false, skipping manual post")
                return
            }

            // Icon: fall back to ic_dialog_info when the app has no icon set.
            val appIconRes = context.applicationInfo.icon
            // applicationInfo.icon is 0 when no icon resource is set, and 0 cannot serve as a
            // small icon, so the platform info drawable is used instead.
            val smallIconRes = if (appIconRes != 0) appIconRes else
                android.R.drawable.ic_dialog_info

            // The remainder keeps the id in 0..Int.MAX_VALUE-1 before toInt; for example,
            // 4294967300 ms % 2147483647 = 6.
            val notificationId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()

            // PendingIntent for tap-to-open.
            val launchIntent = context.packageManager
                .getLaunchIntentForPackage(context.packageName)
                ?.apply {
                    // NEW_TASK is required to start an activity from outside an activity context;
                    // each extras entry becomes a String extra that the launched activity can read
                    // by its key.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    extraMap?.forEach { (k, v) -> putExtra(k, v) }
                }
            // If the package has no launch intent, this is null and the notification is still
            // posted, just without a tap action.
            val pendingIntent = launchIntent?.let {
                // Declaring FLAG_IMMUTABLE satisfies the explicit-mutability requirement for apps
                // targeting Android 12 or later; the notification id is the request code, so each
                // notification keeps its own extras.
                PendingIntent.getActivity(
                    context,
                    notificationId,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }

            // A null title or summary becomes an empty string; BigTextStyle shows the full summary
            // when expanded, and auto-cancel dismisses the notification after a tap.
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIconRes)
                .setContentTitle(title ?: "")
                .setContentText(summary ?: "")
                .setStyle(NotificationCompat.BigTextStyle().bigText(summary ?: ""))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .apply {
                    pendingIntent?.let { setContentIntent(it) }
                    // DEFAULT_ALL requests default sound, vibration and lights; on Android
                    // versions with channels, the channel's settings govern these instead.
                    setDefaults(NotificationCompat.DEFAULT_ALL)
                }

            manager.notify(notificationId, builder.build())
            Log.i(TAG, "Manual notification posted id=$notificationId channel=$CHANNEL_ID")
        } catch (t: SecurityException) {
            // SecurityException is logged apart from other failures; no exception from posting
            // escapes to the SDK callback.
            Log.w(TAG, "Manual post threw SecurityException: ${t.message}")
        } catch (t: Throwable) {
            Log.w(TAG, "Manual post failed: ${t.message}")
        }
    }

    override fun onNotificationClickedWithNoAction(
        context: Context,
        title: String?,
        summary: String?,
        extraMap: String?,
    ) {
        // Emits the same "onNotificationOpened" event with the same keys as onNotificationOpened,
        // so JS cannot tell the two callbacks apart.
        Log.i(TAG, "onNotificationClickedWithNoAction title=$title")
        AliyunPushEventBus.emit(
            AliyunPushModule.EVENT_NOTIFICATION_OPENED,
            Bundle().apply {
                putString("title", title)
                putString("summary", summary)
                putString("extra", extraMap)
            }
        )
    }

    override fun onNotificationReceivedInApp(
        context: Context,
        title: String?,
        summary: String?,
        extraMap: MutableMap<String, String>?,
        openType: Int,
        openActivity: String?,
        openUrl: String?,
    ) {
        // Only logs; no event is emitted and nothing is posted for in-app notifications.
        Log.i(
            TAG,
            "onNotificationReceivedInApp title=$title openType=$openType openActivity=$openActivity openUrl=$openUrl"
        )
    }

    companion object {
        private const val TAG = "AliyunPushReceiver"
        /** Notification channel the manually posted notifications use. */
        internal const val CHANNEL_ID = "pribedor-aliyun-push"
    }
}
