/*
 * Creates the app's two notification channels and posts or removes alarm notifications on the
 * alarm channel; tapping any of them brings MainActivity forward through openApp. ensureChannels
 * should run before anything posts, because on Android 8 and later a notification sent to a
 * channel that does not exist is not shown. The id given to notifyAlert is also the PendingIntent
 * request code, and cancelAlert must receive that same id to remove the notification.
 */
package com.m100.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri

/** 通知渠道与告警通知 */
object AlertNotifier {
    const val SERVICE_CHANNEL = "m100_service"
    const val ALARM_CHANNEL = "m100_alarm"

    /** 创建常驻服务渠道（静音）与告警渠道（高优先级，告警铃声） */
    fun ensureChannels(context: Context) {
        val nm = manager(context)
        nm.createNotificationChannel(NotificationChannel(SERVICE_CHANNEL,
            context.getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW).apply {
            description = context.getString(R.string.service_channel_desc)
        })
        nm.createNotificationChannel(NotificationChannel(ALARM_CHANNEL,
            context.getString(R.string.alarm_channel_name), NotificationManager.IMPORTANCE_HIGH).apply {
            description = context.getString(R.string.alarm_channel_desc)
            // The sound is the raw alarm resource, addressed by an android.resource URI and played
            // with alarm usage. A channel's sound and importance cannot be changed once it exists,
            // so edits here do not reach devices that already have the channel.
            setSound(Uri.parse("android.resource://${context.packageName}/${R.raw.alarm}"),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
        })
    }

    /** 在告警渠道发出通知 id；标题为空时用默认标题，级别作副标题 */
    fun notifyAlert(context: Context, id: Int, level: String, title: String, body: String) {
        // ifBlank also treats a title of only spaces as missing and uses the fallback string.
        // setAutoCancel removes the notification once it is tapped.
        val n = Notification.Builder(context, ALARM_CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title.ifBlank { context.getString(R.string.alarm_fallback_title) })
            .setContentText(body)
            .setSubText(level)
            .setCategory(Notification.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, id))
            .build()
        // Posting again with an id that is already shown replaces that notification in place
        // instead of adding a second one.
        manager(context).notify(id, n)
    }

    /**
     * Cancelling an id that has nothing posted does nothing.
     */
    fun cancelAlert(context: Context, id: Int) {
        manager(context).cancel(id)
    }

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** 点按通知时把 MainActivity 带到前台 */
    fun openApp(context: Context, requestCode: Int): PendingIntent = PendingIntent.getActivity(
        context, requestCode,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}
