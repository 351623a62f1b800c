/*
 * Tests the About dialog's update check against a local HTTP server that answers the version
 * endpoint, using PortalStub. A newer release, the same release and an unreachable server each
 * lead to their own answer dialog. The check runs on a background thread, so the helper polls the
 * main looper until a dialog other than About appears.
 */
package com.m100.app

import android.content.DialogInterface
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.PortalStub

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    /** 门户最新版为 latestCode 时，在「关于」里点「检查更新」，等后台线程把结果对话框投递到主线程 */
    private fun checkUpdate(latestCode: Int, portalDown: Boolean = false): Pair<MainActivity, ShadowAlertDialog> {
        // Port 0 lets the system choose a free port. It is written to portal.port before launch
        // because the https route reads that property on every connection.
        val portal = PortalStub(0, "0.11.0", latestCode, "/download/m100-0.11.0.apk", "修复告警延迟")
        PortalStub.routeHere()
        System.setProperty("portal.port", portal.port().toString())
        if (portalDown) portal.server.stop(0)
        try {
            val activity = launch().get()
            (shadowOf(activity.web).getJavascriptInterface("AndroidAbout") as MainActivity.AboutBridge).show()
            val about = ShadowAlertDialog.getLatestAlertDialog()
            about.click(DialogInterface.BUTTON_NEGATIVE)
            // Polls up to 200 times with 25 ms sleeps, about five seconds in all. The comparison
            // is by identity because the latest dialog stays the About dialog until the result is
            // posted.
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idle()
                val shown = ShadowAlertDialog.getLatestAlertDialog()
                if (shown !== about) return activity to shadowOf(shown)
                Thread.sleep(25)
            }
            throw AssertionError("no answer to the update check")
        } finally {
            portal.server.stop(0)
        }
    }

    @Test
    fun newerReleaseOffersItsDownloadOnTheSite() {
        val (activity, dialog) = checkUpdate(1100)
        assertEquals("0.11.0", dialog.title)
        assertEquals("修复告警延迟", dialog.message)
        ShadowAlertDialog.getLatestAlertDialog().click(DialogInterface.BUTTON_POSITIVE)
        // The server returns download_url as a path, and the app is expected to open it as a full
        // https URL on the site.
        assertEquals("https://portal.example/download/m100-0.11.0.apk", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun sameVersionIsUpToDate() {
        // The server answers "none" when the app's code is at least the latest. Passing here with
        // 1006, while 1100 offers an update, places the app's version code between 1006 and 1099.
        assertEquals("当前已是最新版本。", checkUpdate(1006).second.message)
    }

    @Test
    fun portalDownGivesTheFailureDialog() {
        assertEquals("检查更新失败", checkUpdate(1100, portalDown = true).second.message)
    }
}
