package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.webkit.WebView
import com.shop.kousekki.R

/**
 * layout activity_main的视图访问器（Kotlin Android Extensions只在Gradle中生成它）
 */
val Activity.webView: WebView
    get() = findViewById(R.id.webView)
