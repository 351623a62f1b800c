/*
 * A JUnit entry point with no assertions. It launches MainActivity the way a launcher would and
 * prints what the user meets first: the loaded page, the permission asked for, the dialog title,
 * the notification channels and the foreground service's title and text.
 */
package com.m100.app

import android.app.Notification
import android.app.NotificationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** 启动应用：如启动器一般在 Robolectric 中启动 MainActivity，打印用户最先看到的内容（mvn -q test -Dtest=Start） */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch().get()
        println("MainActivity 已启动，页面：" + shadowOf(activity.web).lastLoadedUrl)
        // The ?. chain prints null instead of failing when no permission request was recorded.
        println("请求权限：" + shadowOf(activity).lastRequestedPermission?.requestedPermissions?.joinToString())
        println("对话框：" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        val nm = activity.getSystemService(NotificationManager::class.java)!!
        println("通知渠道：" + nm.notificationChannels.joinToString { "${it.id}（${it.name}）" })
        // The service is built from the intent MainActivity recorded, so the printed texts come
        // from the notification onCreate passes to startForeground.
        val service = Robolectric.buildService(AlertService::class.java,
            shadowOf(activity.application).nextStartedService).create().get()
        val n = shadowOf(service).lastForegroundNotification
        println("前台服务 AlertService：" + n.extras.getString(Notification.EXTRA_TITLE) +
            " / " + n.extras.getString(Notification.EXTRA_TEXT))
    }
}
