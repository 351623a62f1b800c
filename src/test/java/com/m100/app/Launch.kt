package com.m100.app

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** 如启动器一般启动 MainActivity（可带 intent） */
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** MainActivity 的布局：顶部留白、WebView、底部留白 */
val MainActivity.root get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
val MainActivity.web get() = root.getChildAt(1) as WebView
