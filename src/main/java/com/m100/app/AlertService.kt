/*
 * A foreground service that keeps the process running in the background by holding an ongoing
 * notification on the silent service channel. It does no work of its own and cannot be bound.
 */
package com.m100.app

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder

/** 常驻前台服务：保持应用在后台接收告警 */
class AlertService : Service() {

    companion object {
        /** 前台通知 id，不与告警 id（页面的数字 id，非数字为 0）相撞 */
        const val NOTIFICATION_ID = Int.MIN_VALUE
    }

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIFICATION_ID, Notification.Builder(this, AlertNotifier.SERVICE_CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.service_title))
            .setContentText(getString(R.string.service_text))
            .setOngoing(true)
            .setContentIntent(AlertNotifier.openApp(this, NOTIFICATION_ID))
            .build())
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it; onStartCommand then
     * runs again with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null
}
