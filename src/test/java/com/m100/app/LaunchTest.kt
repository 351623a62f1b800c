/*
 * Robolectric tests of what a plain launch of MainActivity sets up: the WebView and its two
 * JavaScript bridges, the notification permission request, both channels, the battery dialog shown
 * only on the first launch, alarm notifications posted through the bridge, and the foreground
 * service. The top-level launch, root, web and click helpers here are also used by PageTest, Start
 * and UpdateCheckTest in the same package.
 */
package com.m100.app

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioAttributes
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** 如启动器一般启动 MainActivity（可带 intent） */
fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** MainActivity 的布局：顶部留白、WebView、底部留白 */
val MainActivity.root get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
/**
 * Both accessors depend on the content view being a ViewGroup with the WebView as its second
 * child. Reordering MainActivity's layout breaks every test that uses them.
 */
val MainActivity.web get() = root.getChildAt(1) as WebView

/** 点对话框上可见的按钮（无文字的按钮被隐藏），并执行它投递到主线程的处理 */
fun AlertDialog.click(which: Int) {
    // performClick would still run the listener of a button that is not visible, so the visibility
    // check is what stops a test from clicking a button the user never sees.
    assertEquals(View.VISIBLE, getButton(which).visibility)
    getButton(which).performClick()
    // The click handler's work only runs once the main looper is idled. Its effects, such as a
    // started activity or a loaded URL, can be checked as soon as click returns.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launchOpensHomeAsksForNotificationsAndStartsService() {
        val activity = launch().get()
        val web = activity.web
        // The top spacer must get a positive height, so the page does not start at the very top of
        // the screen.
        assertTrue(activity.root.getChildAt(0).layoutParams.height > 0)
        assertEquals("https://portal.example/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        // The version name is added after a space at the end of the WebView's default user agent.
        assertTrue(web.settings.userAgentString.endsWith(" 0.10.6"))
        assertNotNull(shadowOf(web).getJavascriptInterface("AndroidAlarm"))
        assertNotNull(shadowOf(web).getJavascriptInterface("AndroidAbout"))
        // single() also fails if the request asked for more than one permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val nm = activity.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel(AlertNotifier.SERVICE_CHANNEL))
        assertNotNull(nm.getNotificationChannel(AlertNotifier.ALARM_CHANNEL))
        // nextStartedService removes the start it returns, so a second call would report the next
        // start, not this one.
        assertEquals(AlertService::class.java.name,
            shadowOf(activity.application).nextStartedService.component!!.className)
    }

    @Test
    fun batteryQuestionIsAskedOnTheFirstLaunchOnly() {
        // Robolectric gives each test fresh app storage, so this launch counts as the first one
        // and the dialog is expected.
        val activity = launch().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("后台告警权限", shadowOf(dialog).title)
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        // The latest-dialog record is shared across launches within a test. It is reset so that
        // the null check below proves the second launch showed no dialog.
        ShadowAlertDialog.reset()
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun alarmBridgePostsAndCancelsAlarmNotifications() {
        val activity = launch().get()
        val alarm = shadowOf(activity.web).getJavascriptInterface("AndroidAlarm") as MainActivity.AlarmBridge
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        val channel = manager.getNotificationChannel(AlertNotifier.ALARM_CHANNEL)
        // The alarm sound must use alarm usage and point at the raw alarm resource, as
        // ensureChannels builds it.
        assertEquals(AudioAttributes.USAGE_ALARM, channel.audioAttributes.usage)
        assertTrue(channel.sound.toString().endsWith("/" + R.raw.alarm))

        // The id is passed as a string and parsed by the bridge. A title of one space counts as
        // blank, so the fallback title 农场告警 is expected. The body and level come through
        // unchanged.
        alarm.notifyAlert("42", "critical", " ", "温度过高")
        // With a real title and an empty body, the given title is kept.
        alarm.notifyAlert("7", "info", "水位偏低", "")
        val n = shadowOf(manager).getNotification(42)
        assertEquals(AlertNotifier.ALARM_CHANNEL, n.channelId)
        assertEquals("农场告警", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("温度过高", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("critical", n.extras.getString(Notification.EXTRA_SUB_TEXT))
        assertEquals("水位偏低", shadowOf(manager).getNotification(7).extras.getString(Notification.EXTRA_TITLE))

        alarm.cancelAlert("42")
        // After cancelling 42, only id 7 is still active, so cancelAlert removes exactly the id it
        // is given.
        assertEquals(listOf(7), manager.activeNotifications.map { it.id })
    }

    @Test
    fun startedServiceRunsInForeground() {
        val started = shadowOf(launch().get().application).nextStartedService
        // The service is built from the intent MainActivity actually started and then only
        // created. onCreate alone has to enter the foreground.
        val service = Robolectric.buildService(AlertService::class.java, started).create().get()
        assertFalse(shadowOf(service).isForegroundStopped)
        assertEquals(AlertService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        val n = shadowOf(service).lastForegroundNotification
        assertEquals(AlertNotifier.SERVICE_CHANNEL, n.channelId)
        assertEquals(service.getString(R.string.service_title), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(service.getString(R.string.service_text), n.extras.getString(Notification.EXTRA_TEXT))
        // onStartCommand is called directly because create() runs only onCreate.
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1))
    }
}
