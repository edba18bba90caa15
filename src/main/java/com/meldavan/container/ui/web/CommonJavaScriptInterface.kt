/*
 * Exposes native actions to page JavaScript through @JavascriptInterface methods and drives the
 * web package update. Bridge calls arrive off the UI thread, so UI work is posted with
 * runOnUiThread. update() and hotUpdate() run UpdateInnerBlock, which compares the server
 * version_num with the cached "version" or the build's version code and may show
 * VersionsUpdateDialogFragment. That dialog's listener calls downloadZip, whose DownloadZipBlock
 * unzips the package into filesDir, stores the version and reloads the WebView from there. Four
 * methods cast activity to ContainerActivity, so they need that host.
 */
package com.meldavan.container.ui.web

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ZipUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.drake.net.download
import com.drake.net.request
import com.drake.net.utils.scope
import com.meldavan.container.API
import com.meldavan.container.BuildConfig
import com.meldavan.container.bean.CheckUpdateBean
import com.meldavan.container.ui.ContainerActivity
import com.meldavan.container.ui.dialog.versions.VersionsUpdateDialogFragment
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * webView and activity may be null. Calls made through activity?. then do nothing, but
 * UpdateInnerBlock and DownloadZipBlock dereference activity with !!.
 */
open class CommonJavaScriptInterface(val webView: WebView?,val activity: AppCompatActivity?) {

    @JavascriptInterface
    fun finish() {
        nativeFinish()
    }

    @JavascriptInterface
    fun back() {
        LogUtils.d("返回")
        nativeBack()
    }

    @JavascriptInterface
    fun requireNewCaptcha() {
        LogUtils.d("requireNewCaptcha")
        // The cast is unchecked, so this requires the host activity to be a ContainerActivity.
        activity?.runOnUiThread {
            (activity as ContainerActivity).requestShowImageCaptcha()
        }
    }

    @JavascriptInterface
    fun userLogin(request: String) {
        activity?.runOnUiThread {
            LogUtils.d("userLogin $request")
            (activity as ContainerActivity).loginAccount(request)
        }
    }

    @JavascriptInterface
    fun userRegister(request: String) {
        activity?.runOnUiThread {
            LogUtils.d("userRegister $request")
            (activity as ContainerActivity).registerAccount(request)
        }
    }

    /**
     * Subclasses override nativeBack and nativeFinish to change what back() and finish() do. By
     * default both close the activity.
     */
    open fun nativeBack() {
        activity?.finish()
    }

    open fun nativeFinish() {
        activity?.finish()
    }

    /**
     * Empty hook for subclasses to override.
     */
    @JavascriptInterface
    open fun hideSplash() {

    }

    /**
     * 全屏
     */
    @JavascriptInterface
    open fun fullScreen() {
        LogUtils.d("全屏")
        activity?.runOnUiThread {
            ScreenUtils.toggleFullScreen(activity)
        }
    }

    @JavascriptInterface
    open fun openSystemBrowser(url: String) {
        LogUtils.d("系统浏览器打开 >>> $url")
        // Uri.parse accepts any string. Failures come from startActivity, such as no app handling
        // the URI, and they are printed, not rethrown.
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            activity?.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    @JavascriptInterface
    open fun openInnerBrowser(url: String,isLandscape:Boolean) {
        LogUtils.d("系统浏览器打开 >>> $url")
        activity?.runOnUiThread {
            val intent = Intent(activity, WebViewActivity::class.java).apply {
                putExtra("url", url)
                putExtra("isLandscape",isLandscape)
            }
            activity.startActivity(intent)
        }
    }

    @JavascriptInterface
    open fun clearCache() {
        activity?.runOnUiThread {
            val cacheDir = activity.cacheDir
            // Deletes only the contents of cacheDir, not the folder itself. The success toast
            // appears only when deleteFilesInDir reports success.
            if (cacheDir != null && FileUtils.deleteFilesInDir(cacheDir.absolutePath)) {
                ToastUtils.showShort("缓存已清理")
            } else {
                LogUtils.d("清理缓存失败")
            }
        }
    }

    @JavascriptInterface
    open fun hotUpdate() {
        // Passes a relative path. update(), by contrast, builds the full URL from the cached
        // update_api or HOST_UPDATE.
        updateInner(API.HOT_UPDATE_INFO)
    }

    @JavascriptInterface
    open fun update() {
        val updateApi = CacheDiskUtils.getInstance("cache").getString("update_api",null)
        // Appending the current time as _t makes each check URL distinct.
        updateInner((updateApi?:API.HOST_UPDATE) + API.UPDATE_INFO + "&_t=${System.currentTimeMillis()}")
    }

    @JavascriptInterface
    open fun scan() {
    }

    @JavascriptInterface
    fun openThirdPartyGame(url: String,isLandscapeMode:Boolean) {
        LogUtils.d("openThirdPartyGame $url $isLandscapeMode")
        activity?.runOnUiThread {
            val intent = Intent(activity, WebViewActivity::class.java).apply {
                putExtra("url", url)
                putExtra("isLandscape",isLandscapeMode)
            }
            activity.startActivity(intent)
        }
    }

    @JavascriptInterface
    open fun rotate(isLandscape: Boolean) {
        LogUtils.d("旋转 $isLandscape")
    }

    @JavascriptInterface
    open fun openWx() {
        // Launches a fixed launcher component of the package in a new task, but only when the
        // package is installed. Otherwise it shows a toast. openAlipay follows the same pattern
        // with another package.
        val mPackageName = "com.tencent.mm"
        val mAppInstall = AppUtils.isAppInstalled(mPackageName)
        if (mAppInstall) {
            val intent = Intent()
            val cmp = ComponentName(mPackageName, "$mPackageName.ui.LauncherUI")
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.component = cmp
            activity?.startActivity(intent)
        } else {
            ToastUtils.showShort("抱歉，未安装微信")
        }
    }

    @JavascriptInterface
    open fun openAlipay() {
        val mPackageName = "com.eg.android.AlipayGphone"
        val mAppInstall = AppUtils.isAppInstalled(mPackageName)
        if (mAppInstall) {
            val intent = Intent()
            val cmp =
                ComponentName(mPackageName, "$mPackageName.AlipayLogin")
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.component = cmp
            activity?.startActivity(intent)
        } else {
            ToastUtils.showShort("抱歉，未安装支付宝")
        }
    }

    @JavascriptInterface
    open fun saveToAlbum(imageUrl: String) {
        // Glide loads the bitmap asynchronously. SaveToAlbumTarget then saves it as a PNG and
        // reports the result with a toast.
        activity?.let {
            Glide.with(it.baseContext)
                .asBitmap()
                .load(imageUrl)
                .into(SaveToAlbumTarget())
        }
    }


    @JavascriptInterface
    open fun statusBarColor(color: String?) {
        // Null or empty colors return before any thread switch. Any exception from the cast or
        // from updateStatusBarColor is logged.
        if(color.isNullOrEmpty()){
            return
        }
        activity?.runOnUiThread {
            try {
                (activity as ContainerActivity).updateStatusBarColor(color)

            }catch (e:Exception){
                LogUtils.e(e.toString())
            }
        }
    }

    @JavascriptInterface
    open fun setStatusBarLightMode(isLightMode: Boolean) {
        activity?.runOnUiThread {
            BarUtils.setStatusBarLightMode(activity,!isLightMode)
        }
    }

    @JavascriptInterface
    open fun refresh(){
        activity?.runOnUiThread { webView?.reload() }
    }

    private fun updateInner(url: String) {
        scope(UpdateInnerBlock(url, this))
    }

    internal fun downloadZip(zipUrl: String, version: String) {
        // Without an activity there is no filesDir or cacheDir to use, so the download is skipped.
        activity ?: return

        scope(DownloadZipBlock(zipUrl, this, version))
    }

}

class SaveToAlbumTarget : CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // save2Album returns null when saving fails, which selects the failure toast.
        ToastUtils.showShort(if (ImageUtils.save2Album(resource, Bitmap.CompressFormat.PNG) != null) "保存成功" else "保存失败")
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        ToastUtils.showShort("保存失败")
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }
}

/**
 * A suspend function type over CoroutineScope, so an instance can be passed to scope.
 */
class UpdateInnerBlock(private val url: String, private val jsInterface: CommonJavaScriptInterface) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val bean = request<CheckUpdateBean>(url)
        // Example: a server version_num of 12 against a cached "10" shows the dialog, while 10
        // shows the toast. With no cached version, the installed version code is the baseline, and
        // DownloadZipBlock later writes the cached value.
        if (bean.version_num > (CacheDiskUtils.getInstance("cache").getString("version", null)?.toInt() ?: BuildConfig.VERSION_CODE)) {
            VersionsUpdateDialogFragment(bean, jsInterface).show(jsInterface.activity!!.supportFragmentManager, "update")
        } else {
            ToastUtils.showShort("已是最新版本")
        }
    }
}

class DownloadZipBlock(
    private val zipUrl: String,
    private val jsInterface: CommonJavaScriptInterface,
    private val version: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Downloads to cacheDir/h5.zip and extracts it into filesDir. It then records the version
        // so later checks compare against it, and switches the WebView from the asset page to the
        // extracted FOLDER_PATH.
        val filesDir = jsInterface.activity!!.filesDir
        ZipUtils.unzipFile(download(zipUrl, File(jsInterface.activity.cacheDir, "h5.zip")), filesDir)
        CacheDiskUtils.getInstance("cache").put("version", version)
        jsInterface.webView?.loadUrl("file://$filesDir${API.FOLDER_PATH}")
        ToastUtils.showShort("更新完成")
    }
}
