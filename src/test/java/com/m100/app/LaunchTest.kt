package com.m100.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.DialogInterface
import android.media.AudioAttributes
import android.provider.Settings
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launchOpensHomeAsksForNotificationsAndStartsService() {
        val activity = launch().get()
        val web = activity.web
        assertEquals(3, activity.root.childCount)
        assertTrue(activity.root.getChildAt(0).layoutParams.height > 0)
        assertEquals("https://portal.example/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(web.settings.userAgentString, web.settings.userAgentString.endsWith(" 0.10.6"))
        assertNotNull(shadowOf(web).getJavascriptInterface("AndroidAlarm"))
        assertNotNull(shadowOf(web).getJavascriptInterface("AndroidAbout"))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val nm = activity.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel(AlertNotifier.SERVICE_CHANNEL))
        assertNotNull(nm.getNotificationChannel(AlertNotifier.ALARM_CHANNEL))
        assertEquals(AlertService::class.java.name,
            shadowOf(activity.application).nextStartedService.component!!.className)
    }

    @Test
    fun batteryQuestionIsAskedOnTheFirstLaunchOnly() {
        val activity = launch().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("后台告警权限", shadowOf(dialog).title)
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        ShadowAlertDialog.reset()
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun alarmBridgePostsAndCancelsAlarmNotifications() {
        val activity = launch().get()
        val alarm = shadowOf(activity.web).getJavascriptInterface("AndroidAlarm") as MainActivity.AlarmBridge
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        val nm = shadowOf(manager)
        val channel = manager.getNotificationChannel(AlertNotifier.ALARM_CHANNEL)
        assertEquals(AudioAttributes.USAGE_ALARM, channel.audioAttributes.usage)
        assertTrue(channel.sound.toString().endsWith("/" + R.raw.alarm))

        alarm.notifyAlert("42", "critical", " ", "温度过高")
        alarm.notifyAlert("7", "info", "水位偏低", "")
        val n = nm.getNotification(42)
        assertEquals(AlertNotifier.ALARM_CHANNEL, n.channelId)
        assertEquals("农场告警", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("温度过高", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("critical", n.extras.getString(Notification.EXTRA_SUB_TEXT))
        assertEquals("水位偏低", nm.getNotification(7).extras.getString(Notification.EXTRA_TITLE))

        alarm.cancelAlert("42")
        assertNull(nm.getNotification(42))
        assertNotNull(nm.getNotification(7))
    }

    @Test
    fun startedServiceRunsInForeground() {
        val started = shadowOf(launch().get().application).nextStartedService
        val service = Robolectric.buildService(AlertService::class.java, started).create().get()
        val shadow = shadowOf(service)
        assertFalse(shadow.isForegroundStopped)
        assertEquals(AlertService.NOTIFICATION_ID, shadow.lastForegroundNotificationId)
        val n = shadow.lastForegroundNotification
        assertEquals(AlertNotifier.SERVICE_CHANNEL, n.channelId)
        assertEquals(service.getString(R.string.service_title), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(service.getString(R.string.service_text), n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1))
    }
}
