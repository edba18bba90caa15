/*
 * Robolectric tests that drive ContainerActivity through its "android" JavaScript interface, as
 * the page would, against a MockWebServer. The server answers queued responses in order. The
 * helpers poll the main looper until an expected toast, JavaScript call or fragment appears.
 */
package com.meldavan.container

import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.os.Looper.getMainLooper
import android.view.*
import android.webkit.WebView
import android.widget.TextView
import com.blankj.utilcode.util.*
import com.drake.net.NetConfig
import com.meldavan.container.ui.ContainerActivity
import com.meldavan.container.ui.web.*
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.util.zip.*

@RunWith(RobolectricTestRunner::class)
class ContainerActivityTest {
    private val server = MockWebServer()
    private val host = "${server.url("/")}"
    // Seeds "update_api" with the server URL before App.onCreate runs; start() checks that
    // NetConfig.host came out as that URL.
    private val activity by lazy {
        Utils.init(RuntimeEnvironment.getApplication())
        CacheDiskUtils.getInstance("cache").put("update_api", host)
        (RuntimeEnvironment.getApplication() as App).onCreate()
        Robolectric.setupActivity(ContainerActivity::class.java)
    }
    private val web get() = shadowOf(activity.webView)
    private val iface get() = web.getJavascriptInterface("android") as CommonJavaScriptInterface

    // Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each round;
    // firstNotNullOf throws NoSuchElementException if get never returns non-null.
    private fun <T : Any> await(get: () -> T?) = (1..250).firstNotNullOf { Thread.sleep(20); shadowOf(getMainLooper()).idle(); get() }

    private fun toast(text: String) = await { ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.takeIf { it == text } }

    // A Buffer is sent as its raw bytes and anything else as its string, so 0 becomes the body
    // "0".
    private fun serve(vararg bodies: Any) = bodies.forEach { server.enqueue(MockResponse().setBody(it as? Buffer ?: Buffer().writeUtf8("$it"))) }

    private fun answered(js: String) = await { web.lastEvaluatedJavascript?.takeIf { it == js } }

    @Test
    fun start() {
        // An empty colour must leave the status bar at API.STATUS_BAR_COLOR, as the last assert
        // checks.
        iface.statusBarColor("")
        assertEquals(API.INDEX_HTML, web.lastLoadedUrl)
        assertEquals(host, NetConfig.host)
        val bar = activity.window.decorView.findViewWithTag<View>("TAG_STATUS_BAR").background as ColorDrawable
        assertEquals(Color.parseColor(API.STATUS_BAR_COLOR), bar.color)
    }

    @Test
    fun pageCallsAnswerThroughTheServer() {
        // The first captcha call gets this 500 and no callback, so only the second one answers
        // with "0".
        server.enqueue(MockResponse().setResponseCode(500))
        serve(0, 1, 2)
        iface.requireNewCaptcha()
        iface.requireNewCaptcha()
        answered("captchaCallback(\"0\")")
        iface.userLogin("{}")
        answered("loginCallback(\"1\")")
        iface.userRegister("[]")
        answered("registerCallback(\"2\")")
        // Reads the four recorded requests: substring(5) drops the leading "/api/", and the
        // captcha calls have empty bodies, which gives "captcha" twice.
        assertEquals("captchacaptchalogin{}register[]", List(4) { server.takeRequest().run { path!!.substring(5) + body.readUtf8() } }.joinToString(""))
    }

    @Test
    fun nativeCalls() {
        iface.fullScreen()
        iface.refresh()
        iface.openSystemBrowser("x:y")
        iface.openWx()
        iface.back()
        toast("抱歉，未安装微信")
        assertEquals("x:y", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(ScreenUtils.isFullScreen(activity) && activity.isFinishing && web.reloadInvocations == 1)
    }

    @Test
    fun innerBrowserOpensTheUrl() {
        iface.openThirdPartyGame("x:y", true)
        val inner = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val view = inner.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // SCREEN_ORIENTATION_LANDSCAPE is 0, so "x:y0" means the URL loaded and the landscape
        // extra took effect.
        assertEquals("x:y0", shadowOf(view).lastLoadedUrl + inner.requestedOrientation)
    }

    // Waits for the newest fragment, then clicks its view twice.
    private fun clickUpdate() = await { activity.supportFragmentManager.fragments.lastOrNull() }.requireView().run { performClick(); performClick() }

    @Test
    fun updates() {
        // Responses in order: zip update info, the zip itself holding h5_c777/index.html, an
        // unchanged version 538, APK info for 600 pointing back at this server, and the APK body.
        serve("{download:'h5.zip',version_num:538}", Buffer().also { ZipOutputStream(it.outputStream()).use { it.putNextEntry(ZipEntry("h5_c777/index.html")) } },
            "{version_num:538}", "{version_num:600,download_url:'${host}a'}", "apk")
        iface.hotUpdate()
        clickUpdate()
        await { web.lastLoadedUrl.takeIf { it == "file://${activity.filesDir}${API.FOLDER_PATH}" } }
        // Only the update check and the zip download have reached the server so far.
        assertEquals(2, server.requestCount)
        iface.hotUpdate()
        toast("已是最新版本")
        iface.update()
        clickUpdate()
        await { shadowOf(activity.application).nextStartedActivity }
        // The fourth request is the APK update check, and its path is compared only up to "&_t=".
        assertEquals("/" + API.UPDATE_INFO, List(4) { server.takeRequest() }[3].path!!.substringBefore("&_t="))
    }

    @Test
    fun saveToAlbumFailsWithoutTheImage() {
        // With the server down the image download fails, which must show the save-failed toast.
        server.shutdown()
        iface.saveToAlbum(host)
        toast("保存失败")
    }
}
