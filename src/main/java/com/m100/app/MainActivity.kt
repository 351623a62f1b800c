/*
 * Hosts the web portal in a full-screen WebView and connects it to native Android features.
 * onCreate configures the WebView and its clients, places it between two spacer views sized from
 * window insets, and sets up notification channels, notification permission, the foreground
 * service and the battery-optimization prompt before loading the start page. After each page load,
 * injected script forwards the page's alert events to AlarmBridge, which hands them to
 * AlertNotifier. AboutBridge shows a version dialog that can start a background update check.
 * fileCallback is shared by onShowFileChooser and the filePicker result, so only one chooser
 * callback is pending at a time.
 */
package com.m100.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Home page, and the prefix for update, license and relative download URLs; openUrl
         * normalizes it to end in exactly one slash before matching.
         */
        const val BASE_URL = "https://portal.example/"
    }

    private lateinit var web: WebView
    /**
     * Holds the WebView's pending chooser callback from onShowFileChooser until filePicker
     * returns; null when no chooser is open.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 until the first
     * one.
     */
    private var lastBack = 0L

    /**
     * The result is ignored here; onResume asks again while the permission is still missing.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * GetContent yields one Uri, or null when the user cancels; null is still delivered so the
     * page's file input is released, then the callback is cleared so it is answered only once.
     */
    private val filePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        fileCallback?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
        fileCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        web = WebView(this)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            mediaPlaybackRequiresUserGesture = false
            // UA 末尾附上应用版本号
            var appVersion = ""
            try {
                packageManager.getPackageInfo(packageName, 0).versionName?.let { appVersion = it }
            } catch (e: Exception) { }
            // If getPackageInfo throws or versionName is null, appVersion stays empty and the user
            // agent only gains a trailing space.
            userAgentString = userAgentString + " " + appVersion
        }
        // 原生告警桥：页面通过它触发或取消系统通知
        web.addJavascriptInterface(AlarmBridge(), "AndroidAlarm")
        // 「关于」桥：页面调用后显示原生弹窗
        web.addJavascriptInterface(AboutBridge(), "AndroidAbout")
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // A URI without a host becomes the empty string and falls to the else branch.
                // Returning true marks the load as handled even when no app accepts the intent and
                // the exception is discarded.
                return when (uri.host ?: "") {
                    "portal.example", "www.portal.example", "192.168.3.8" -> false // 站内留在 WebView
                    else -> { // 站外/未知域名尝试交给系统
                        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (e: Exception) { }
                        true
                    }
                }
            }
            // Runs after every finished page, including in-site navigations, so the injected
            // script must tolerate repeated runs.
            override fun onPageFinished(view: WebView, url: String) {
                inject(view) // 隐藏二维码卡片并挂接告警事件
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // Returning false when the message or result is null lets the WebView use its
                // default confirm handling.
                val msg = message?.trim() ?: return false
                val r = result ?: return false
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(msg)
                    .setPositiveButton("确定") { _, _ -> r.confirm() }
                    .setNegativeButton("取消") { _, _ -> r.cancel() }
                    .setOnCancelListener { r.cancel() }
                    .show()
                return true
            }
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A previous chooser that is still pending is answered with null first, so no
                // callback is left without a value.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                // If the picker cannot launch, the stored callback is dropped and false tells the
                // WebView that no chooser was shown.
                return try { filePicker.launch("*/*"); true } catch (e: Exception) {
                    fileCallback = null; false
                }
            }
        }

        // 下载链接交给系统打开
        web.setDownloadListener { url, _, _, _, _ ->
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) { }
        }

        // 系统/手势「返回」：优先 WebView 后退；到首页后双击退出
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) {
                    web.goBack()
                } else {
                    val now = System.currentTimeMillis()
                    // Example: a press at t=10000 stores lastBack and shows the toast. A press at
                    // t=11500 is 1500 ms later, under 2000, so the task's activities finish. A
                    // press at t=12500 would instead restart the window.
                    if (now - lastBack < 2000) {
                        finishAffinity()
                    } else {
                        lastBack = now
                        Toast.makeText(this@MainActivity, "再按一次退出应用", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })

        // 边到边显示
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true // 状态栏图标深色（站内为白色背景）

        web.setBackgroundColor(android.graphics.Color.WHITE)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(android.graphics.Color.WHITE)
        }
        // 顶部状态栏/刘海留白（与白色背景一致，避开刘海）
        val topBar = View(this)
        // 底部手势/导航栏留白，站内自己的 UI 不与系统导航栏重叠
        val bottomBar = View(this)
        // Both spacers start at zero height until the insets listener sizes them; the WebView's
        // weight of 1 makes it take the remaining height.
        root.addView(topBar, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0))
        root.addView(web, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(bottomBar, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0))
        setContentView(root)

        // 顶部取系统栏、刘海与状态栏 dimen 高度三者最大值，底部取系统栏高度
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout())
            val cut = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            // Example: with sys.top 80, cut.top 0 and a status-bar dimen of 72, the top spacer
            // gets 80. The dimen still gives a height when the insets report 0 at the top.
            val top = maxOf(sys.top, cut.top, statusBarHeight())
            topBar.layoutParams.height = top
            bottomBar.layoutParams.height = sys.bottom
            topBar.requestLayout()
            bottomBar.requestLayout()
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Forces a first insets dispatch, so the spacers are sized without waiting for an inset
        // change.
        ViewCompat.requestApplyInsets(root)

        // 创建通知渠道，再请求 Android 13+ 通知权限
        AlertNotifier.ensureChannels(this)
        // Channels are created before any alert can be posted.
        requestNotificationPermission()
        // 启动常驻前台服务
        startAlertService()
        requestBatteryExemption()

        // 打开指定页或首页
        web.loadUrl(openUrl(intent))
    }

    override fun onResume() {
        super.onResume()
        // 恢复时若仍未授权通知则再次请求
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestNotificationPermission()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls see the newest extras.
        setIntent(intent)
        // The page is reloaded only when a non-blank open_url is present, so a plain relaunch
        // keeps the current page.
        if (!intent.getStringExtra("open_url").isNullOrBlank()) web.loadUrl(openUrl(intent))
    }

    /** 取 intent 中的 open_url，仅允许本站内链接；否则首页 */
    private fun openUrl(intent: Intent?): String {
        val t = intent?.getStringExtra("open_url") ?: ""
        val base = BASE_URL.trimEnd('/') + "/"
        return if (t.startsWith(base)) t else BASE_URL
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** 询问排除电池优化（白名单）：只问一次（SharedPreferences 记标记）。 */
    private fun requestBatteryExemption() {
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // When the app is already exempt, nothing is shown and no flag is written.
            if (pm.isIgnoringBatteryOptimizations(packageName)) return
            // 只第一次弹：记「已问过」
            val prefs = getSharedPreferences("m100_app", MODE_PRIVATE)
            if (prefs.getBoolean("battery_asked", false)) return
            // The flag is written before the dialog appears, so closing it without choosing still
            // counts as asked. The outer catch silently drops any failure in this sequence.
            prefs.edit().putBoolean("battery_asked", true).apply()
            AlertDialog.Builder(this)
                .setTitle("后台告警权限")
                .setMessage("为了保证锁屏和熄屏时仍能收到告警，请允许示例农场忽略电池优化。vivo 还需在 i管家允许自启动和后台高耗电。")
                .setPositiveButton("去设置") { _, _ ->
                    try {
                        // The direct exemption request is tried first; if it throws, the app
                        // details settings screen is opened instead.
                        startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName")))
                    } catch (e: Exception) {
                        // 直接申请失败时改开应用详情设置
                        try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName"))) } catch (e2: Exception) {}
                    }
                }
                .setNegativeButton("取消", null)
                .show()
        } catch (e: Exception) {}
    }

    /** 启动常驻前台服务 AlertService */
    private fun startAlertService() {
        try {
            // Any exception from starting the service is discarded, so startup continues without
            // it.
            startForegroundService(Intent(this, AlertService::class.java))
        } catch (e: Exception) { }
    }

    /** 状态栏高度兜底（取系统 dimen，缺失时按 24dp 计） */
    private fun statusBarHeight(): Int {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        // Example: when the dimen is missing and density is 2.75, the fallback is (24 ×
        // 2.75).toInt() = 66 px.
        return if (id > 0) resources.getDimensionPixelSize(id) else (24 * resources.displayMetrics.density).toInt()
    }

    private fun inject(view: WebView) {
        // The hiding style is appended on every run because each page load brings a new document.
        // The __m100AndroidHooked flag stops a second listener on the same window. An alert is
        // forwarded only for type "notification" with category "alert" and an alert object; an
        // "alert_ack" event cancels by id. Ids always cross the bridge as strings.
        val js = """(function () {
  var style = document.createElement('style');
  style.textContent = '.qrcard{display:none!important}';
  document.head.appendChild(style);
  if (window.__m100AndroidHooked) return;
  window.__m100AndroidHooked = true;
  window.__M100_NATIVE_ALERTS__ = true;
  window.addEventListener('m100-user-event', function (e) {
    try {
      var d = (e && e.detail) || {};
      if (d.type === 'notification' && d.category === 'alert' &&
          d.alert && window.AndroidAlarm) {
        window.AndroidAlarm.notifyAlert(
          String(d.alert.id || ''),
          d.alert.level || '',
          d.alert.title || '',
          d.alert.body || ''
        );
      } else if (d.type === 'alert_ack' && window.AndroidAlarm) {
        window.AndroidAlarm.cancelAlert(String(d.id || ''));
      }
    } catch (err) {}
  });
})();"""
        view.evaluateJavascript(js, null)
    }

    private fun checkUpdate() {
        // The network request runs on a new thread, and every dialog is posted back through
        // runOnUiThread.
        Thread {
            try {
                val vc = packageManager.getPackageInfo(packageName, 0).let {
                    // On API 28 and later the long version code is truncated to Int before it goes
                    // into the query.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt() else @Suppress("DEPRECATION") it.versionCode
                }
                val url = URL(BASE_URL.trimEnd('/') + "/api/v1/app/version?platform=android&channel=official&version_code=$vc")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 10000; requestMethod = "GET"
                }
                // The finally block disconnects even when reading throws. Any failure, including a
                // JSON parse error, reaches the catch and shows the failure dialog.
                val body = try {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(body)
                val latest = json.optJSONObject("latest")
                runOnUiThread {
                    // The update dialog appears when "update" is anything other than "none", a
                    // missing key included, because optString returns "" for it, and only when a
                    // latest object exists.
                    if (json.optString("update") != "none" && latest != null) {
                        val ver = latest.optString("version_name", "")
                        val dl = latest.optString("download_url", "")
                        AlertDialog.Builder(this)
                            .setTitle(ver)
                            .setMessage(latest.optString("changelog", "建议更新到最新版本。"))
                            .setPositiveButton("下载") { _, _ -> openDownload(dl) }
                            .setNegativeButton("取消", null)
                            .show()
                    } else {
                        AlertDialog.Builder(this).setTitle("")
                            .setMessage("当前已是最新版本。").setPositiveButton("确定", null).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    AlertDialog.Builder(this).setTitle("")
                        .setMessage("检查更新失败").setPositiveButton("确定", null).show()
                }
            }
        }.start()
    }

    private fun openDownload(path: String) {
        // Example: "files/app.apk" and "/files/app.apk" both become BASE_URL without its trailing
        // slash plus "/files/app.apk". Any value starting with "http" is used unchanged.
        val url = if (path.startsWith("http")) path else BASE_URL.trimEnd('/') + "/" + path.trimStart('/')
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) { }
    }

    /**
     * 关于桥：显示版本号弹窗，可检查更新或打开站内 /licenses 页。
     */
    inner class AboutBridge {
        @JavascriptInterface
        fun show() {
            // JavascriptInterface calls arrive on a WebView background thread, so the dialog is
            // built on the UI thread.
            runOnUiThread {
                // The literal is shown only when versionName is null.
                val ver = packageManager.getPackageInfo(packageName, 0).versionName ?: "0.10.6"
                val msg = "示例农场\n版本：$ver"
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("")
                    .setMessage(msg)
                    .setPositiveButton("确定", null)
                    .setNegativeButton("检查更新") { _, _ -> checkUpdate() }
                    .setNeutralButton("开源许可") { _, _ ->
                        try { web.loadUrl(BASE_URL.trimEnd('/') + "/licenses") } catch (e: Exception) {}
                    }
                    .show()
            }
        }
    }

    /** 原生告警桥：页面通过它触发或取消系统通知 */
    inner class AlarmBridge {
        @JavascriptInterface
        fun notifyAlert(id: String, level: String, title: String, body: String) {
            // An empty or non-numeric id is passed to AlertNotifier as 0, and the same rule
            // applies in cancelAlert, so both calls map a page id to the same number.
            AlertNotifier.notifyAlert(this@MainActivity, id.toIntOrNull() ?: 0, level, title, body)
        }
        @JavascriptInterface
        fun cancelAlert(id: String) {
            AlertNotifier.cancelAlert(this@MainActivity, id.toIntOrNull() ?: 0)
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy, and any exception from destroy is
        // ignored.
        try { web.destroy() } catch (e: Exception) { }
        super.onDestroy()
    }

}
