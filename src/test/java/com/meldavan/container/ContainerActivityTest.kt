package com.meldavan.container

import android.content.pm.PackageInfo
import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.*
import com.blankj.utilcode.util.*
import com.drake.net.NetConfig
import com.meldavan.container.ui.ContainerActivity
import com.meldavan.container.ui.dialog.versions.VersionsUpdateDialogFragment
import com.meldavan.container.ui.web.*
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.util.zip.*

@RunWith(RobolectricTestRunner::class)
class ContainerActivityTest {
    private val server = MockWebServer()
    private val host = "${server.url("/gov/")}"
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: ContainerActivity
    private lateinit var iface: CommonJavaScriptInterface
    private val web get() = shadowOf(activity.webView)

    @Before
    fun launch() {
        Utils.init(app) // utilcode keeps the first test's app statically
        CacheDiskUtils.getInstance("cache").put("update_api", host)
        (app as App).onCreate()
        activity = Robolectric.setupActivity(ContainerActivity::class.java)
        iface = web.getJavascriptInterface("android") as CommonJavaScriptInterface
    }

    private fun <T> await(get: () -> T?): T {
        repeat(250) {
            shadowOf(getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun toast(text: String) =
        await { ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.takeIf { it == text } }

    private fun serve(vararg bodies: Any) = bodies.forEach {
        server.enqueue(if (it is Int) MockResponse().setResponseCode(it) else MockResponse().setBody(it as? Buffer ?: Buffer().writeUtf8("$it")))
    }

    private fun barColor() = (activity.window.decorView.findViewWithTag<View>("TAG_STATUS_BAR").background as ColorDrawable).color

    @Test
    fun start() {
        assertEquals(API.INDEX_HTML, web.lastLoadedUrl)
        assertEquals(host, NetConfig.host)
        assertEquals(Color.parseColor(API.STATUS_BAR_COLOR), barColor())
    }

    @Test
    fun captchaLoginAndRegisterAnswerThePage() {
        for ((call, name) in listOf(iface::requireNewCaptcha to "captcha", { iface.userLogin("{}") } to "login", { iface.userRegister("{}") } to "register")) {
            serve("a\"")
            call()
            assertEquals("${name}Callback(\"a\\\"\")", await { web.lastEvaluatedJavascript?.takeIf { it.startsWith(name) } })
            assertEquals("/gov/api/$name", server.takeRequest().path)
        }
        serve(500)
        iface.requireNewCaptcha()
        await { server.requestCount.takeIf { it > 3 } }
        Thread.sleep(300)
        shadowOf(getMainLooper()).idle()
        assertTrue(web.lastEvaluatedJavascript.startsWith("register"))
    }

    @Test
    fun screenCallsWork() {
        iface.fullScreen()
        iface.refresh()
        iface.statusBarColor("")
        iface.statusBarColor("bad")
        iface.statusBarColor("#ff0000")
        iface.setStatusBarLightMode(false)
        iface.back()
        shadowOf(getMainLooper()).idle()
        assertTrue(ScreenUtils.isFullScreen(activity))
        assertEquals(1, web.reloadInvocations)
        assertEquals(Color.RED, barColor())
        assertTrue(BarUtils.isStatusBarLightMode(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun browsersOpenTheUrl() {
        iface.openSystemBrowser("x:y")
        assertEquals(Uri.parse("x:y"), shadowOf(activity).nextStartedActivity.data)
        iface.openInnerBrowser("x:y", true)
        iface.openThirdPartyGame("x:z", false)
        shadowOf(getMainLooper()).idle()
        for ((url, orientation) in listOf("x:z" to 1, "x:y" to 0)) {
            val inner = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            val view = shadowOf(inner.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as android.webkit.WebView)
            assertEquals(url to orientation, view.lastLoadedUrl to inner.requestedOrientation)
            (view.getJavascriptInterface("android") as CommonJavaScriptInterface).finish()
            assertTrue(inner.isFinishing)
        }
    }

    @Test
    fun clearCacheAndApps() {
        val file = File(activity.cacheDir, "x").apply { writeText("x") }
        iface.clearCache()
        toast("缓存已清理")
        assertFalse(file.exists())
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        iface.openWx()
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(activity).nextStartedActivity.component!!.className)
        iface.openAlipay()
        toast("抱歉，未安装支付宝")
    }

    private fun dialog() = await { activity.supportFragmentManager.findFragmentByTag("update") as VersionsUpdateDialogFragment? }

    @Test
    fun hotUpdateShowsTheNewPage() {
        val zip = Buffer().also { ZipOutputStream(it.outputStream()).use { it.putNextEntry(ZipEntry("h5_c777/index.html")) } }
        serve("{\"download\":\"h5.zip\",\"version_num\":538}", zip)
        iface.hotUpdate()
        val view = dialog().requireView()
        view.performClick()
        view.performClick()
        val page = "file://${activity.filesDir}${API.FOLDER_PATH}"
        await { web.lastLoadedUrl.takeIf { it == page } }
        assertEquals("538", CacheDiskUtils.getInstance("cache").getString("version"))
        assertEquals("/gov/h5.zip", List(2) { server.takeRequest().path }[1])
        assertEquals(2, server.requestCount)
        assertEquals(page, shadowOf(Robolectric.setupActivity(ContainerActivity::class.java).webView).lastLoadedUrl)
        serve("{\"version_num\":538}")
        iface.hotUpdate()
        toast("已是最新版本")
    }

    @Test
    fun updateWithoutZipInstallsTheApk() {
        serve("{\"version_num\":600,\"download_url\":\"${host}a.apk\"}", "apk")
        iface.update()
        val dialog = dialog()
        dialog.requireView().performClick()
        assertEquals("application/vnd.android.package-archive", await { shadowOf(app).nextStartedActivity }.type)
        assertTrue(server.takeRequest().path!!.startsWith("/gov/" + API.UPDATE_INFO))
        assertEquals("apk", File(activity.cacheDir, "600.apk").readText())
        assertEquals("http://h/", dialog.getBaseUrl("http://h/api/x"))
    }

    @Test
    fun saveToAlbumSavesTheImageElseFails() {
        val uri = Uri.parse("content://media/internal/images/media/1")
        val saved = Buffer()
        ShadowContentResolver.registerProviderInternal("media", null)
        shadowOf(activity.contentResolver).registerOutputStream(uri, saved.outputStream())
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { saved.inputStream() }
        serve(Buffer().also { Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8).compress(Bitmap.CompressFormat.PNG, 0, it.outputStream()) }, 404)
        iface.saveToAlbum("${host}a.png")
        toast("保存成功")
        iface.saveToAlbum("${host}b.png")
        toast("保存失败")
    }
}
