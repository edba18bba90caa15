/*
 * Shows one URL in a WebView, locked to landscape or portrait by the "isLandscape" extra.
 * showWebView, which ContainerActivity also uses, builds the JavaScript-enabled WebView, makes it
 * the content view and loads the URL.
 */
package com.meldavan.container.ui.web

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = if (intent.getBooleanExtra("isLandscape", false))
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // A missing "url" extra loads an empty string.
        showWebView(intent.getStringExtra("url").orEmpty())
    }
}

fun AppCompatActivity.showWebView(url: String) = WebView(this).apply {
    settings.javaScriptEnabled = true
    // Pages reach CommonJavaScriptInterface as window.android, and the interface gets both this
    // WebView and the activity.
    addJavascriptInterface(CommonJavaScriptInterface(this, this@showWebView), "android")
    setContentView(this)
    loadUrl(url)
}
