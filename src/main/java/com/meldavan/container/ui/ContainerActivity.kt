/*
 * Hosts the main page in a WebView and answers the calls the page makes through its JavaScript
 * interface. The page loads from a downloaded copy under filesDir when one exists, otherwise from
 * API.INDEX_HTML. Captcha, login and register calls go over the network, and each answer comes
 * back to the page as a call to a named JavaScript callback.
 */
package com.meldavan.container.ui

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.GsonUtils
import com.drake.net.request
import com.drake.net.utils.scope
import com.meldavan.container.API
import com.meldavan.container.ui.web.showWebView
import java.io.File

class ContainerActivity : AppCompatActivity() {

    /**
     * Set in onCreate; answerPage and the tests read it, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val hotPage = File(filesDir, API.FOLDER_PATH)
        webView = showWebView(if (hotPage.exists()) "file://$hotPage" else API.INDEX_HTML)
        updateStatusBarColor(API.STATUS_BAR_COLOR)
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so callers
     * must pass a valid colour.
     */
    fun updateStatusBarColor(color: String) = BarUtils.setStatusBarColor(this, Color.parseColor(color))

    fun requestShowImageCaptcha() = answerPage("api/captcha", null, "captchaCallback")

    fun loginAccount(request: String) = answerPage("api/login", request, "loginCallback")

    fun registerAccount(request: String) = answerPage("api/register", request, "registerCallback")

    /**
     * Runs in a scope coroutine and JSON-encodes the response text into a string literal, so a
     * body of 0 becomes captchaCallback("0"); a failed request never reaches evaluateJavascript,
     * so the callback is not called.
     */
    private fun answerPage(path: String, json: String?, callback: String) = scope {
        webView.evaluateJavascript("$callback(${GsonUtils.toJson(request<String>(path, json))})", null)
    }
}
