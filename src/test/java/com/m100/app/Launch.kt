package com.m100.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** 如启动器一般启动 MainActivity（可带 intent） */
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** MainActivity 的布局：顶部留白、WebView、底部留白 */
val MainActivity.root get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
val MainActivity.web get() = root.getChildAt(1) as WebView

/** 点对话框上可见的按钮（无文字的按钮被隐藏），并执行它投递到主线程的处理 */
fun AlertDialog.click(which: Int) {
    assertEquals(View.VISIBLE, getButton(which).visibility)
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
