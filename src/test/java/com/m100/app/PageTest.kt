/*
 * Robolectric tests of how MainActivity's WebView handles navigation and page features. They cover
 * which URLs an intent or a link may open, the script injected after a page loads, the About
 * dialog, JavaScript confirm, file choosing, downloads and the back key. Each test launches a
 * fresh activity with the LaunchTest helpers and calls the WebView client callbacks directly
 * through the shadow.
 */
package com.m100.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import java.lang.reflect.Proxy
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val page = "https://portal.example/alerts/7"

    /**
     * Every method of the proxy returns the parsed Uri, so only getUrl gives a usable answer.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest

    @Test
    fun openUrlOpensSitePagesOnly() {
        val controller = launch(Intent().putExtra("open_url", page))
        val web = shadowOf(controller.get().web)
        assertEquals(page, web.lastLoadedUrl)
        // A host that only begins with the site's host name is refused; the activity loads the
        // home page instead.
        controller.newIntent(Intent().putExtra("open_url", "https://portal.example.evil/"))
        assertEquals("https://portal.example/", web.lastLoadedUrl)
        // The page is loaded directly, so the next check can tell whether an intent without
        // open_url changes the page.
        controller.get().web.loadUrl(page)
        controller.newIntent(Intent())
        assertEquals(page, web.lastLoadedUrl)
    }

    @Test
    fun siteLinksStayAndOthersGoToTheSystem() {
        val activity = launch().get()
        val client = shadowOf(activity.web).webViewClient
        // The bare domain, its www subdomain and a private IPv4 address all count as the site. The
        // client returns false for them, so the WebView loads them itself.
        for (host in listOf("portal.example", "www.portal.example", "192.168.3.8"))
            assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://$host/a")))
        // Any other host is taken over by the app (true is returned) and handed to the system as
        // ACTION_VIEW with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://other.example/a")))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://other.example/a", sent.dataString)
    }

    @Test
    fun finishedPageGetsTheHook() {
        val activity = launch().get()
        // onPageFinished is called by hand, and the injected hook is then the last script
        // evaluated.
        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, page)
        val js = shadowOf(activity.web).lastEvaluatedJavascript
        // Only fragments are checked: a rule hiding .qrcard, the 'm100-user-event' name, and calls
        // named like AlarmBridge's two methods. Passing part as the message shows which fragment
        // is missing.
        for (part in listOf(".qrcard{display:none", "'m100-user-event'", "notifyAlert(", "cancelAlert("))
            assertTrue(part, js.contains(part))
    }

    @Test
    fun aboutShowsVersionAndOpensLicences() {
        val activity = launch().get()
        (shadowOf(activity.web).getJavascriptInterface("AndroidAbout") as MainActivity.AboutBridge).show()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The message is the app label, then the version name on a second line.
        assertEquals("示例农场\n版本：0.10.6", shadowOf(dialog).message)
        // The licences page opens inside the WebView, not in an outside browser.
        dialog.click(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("https://portal.example/licenses", shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun confirmAnswersWithTheButtonsAndCancelsOnCancel() {
        val activity = launch().get()
        // Runs one onJsConfirm, lets answer act on the dialog, and reports whether the JsResult
        // was confirmed, cancelled or left unanswered.
        fun confirm(answer: (AlertDialog) -> Unit): String {
            var confirmed = false
            // The receiver is called on confirm and on cancel alike; it.result is true only after
            // confirm.
            val result = JsResult { confirmed = it.result }
            shadowOf(activity.web).webChromeClient.onJsConfirm(activity.web, page, "删除？", result)
            answer(ShadowAlertDialog.getLatestAlertDialog())
            shadowOf(Looper.getMainLooper()).idle()
            return if (confirmed) "confirm" else if (shadowOf(result).wasCancelled()) "cancel" else "none"
        }
        assertEquals("confirm", confirm { it.click(DialogInterface.BUTTON_POSITIVE) })
        assertEquals("cancel", confirm { it.click(DialogInterface.BUTTON_NEGATIVE) })
        // Closing the dialog without pressing a button must also cancel, never leave the confirm
        // unanswered.
        assertEquals("cancel", confirm { it.cancel() })
    }

    @Test
    fun fileInputGetsTheChosenFileOrNothing() {
        val activity = launch().get()
        // These parameters ask to open one file, with no accept types and no capture. createIntent
        // returns null, and the picker the activity starts is then expected to be
        // ACTION_GET_CONTENT.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf<String>()
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        // The callback overwrites this in each round. In the second round it still holds the file
        // from the first, so assertNull proves the cancelled pick really delivered null.
        var chosen: Array<Uri>? = arrayOf()
        val file = Uri.parse("content://files/report.pdf")
        for (result in listOf(Intent().setData(file), null)) {
            shadowOf(activity.web).webChromeClient.onShowFileChooser(activity.web, { chosen = it }, params)
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            // The first round returns RESULT_OK with the file as data; the second returns
            // RESULT_CANCELED with no data.
            shadowOf(activity).receiveResult(picker, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
            if (result != null) assertArrayEquals(arrayOf(file), chosen) else assertNull(chosen)
        }
    }

    @Test
    fun downloadGoesToTheSystem() {
        val activity = launch().get()
        // User agent, content disposition and mime type are empty and the length is 1. Only the
        // URL is expected to reach the system, as the data of the started activity.
        shadowOf(activity.web).downloadListener.onDownloadStart("https://portal.example/f.xlsx", "", "", "", 1)
        assertEquals("https://portal.example/f.xlsx", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun backGoesBackThenExitsOnASecondBack() {
        val activity = launch().get()
        // setCanGoBack decides the path: with history, a back press goes back in the WebView.
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // Without history, the first press only shows the toast and keeps the activity; the next
        // press finishes it.
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
