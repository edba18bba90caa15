package com.meldavan.container.ui.web

import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ZipUtils
import com.drake.net.download
import com.drake.net.request
import com.meldavan.container.API
import com.meldavan.container.BuildConfig
import com.meldavan.container.bean.CheckUpdateBean
import com.meldavan.container.ui.dialog.versions.VersionsUpdateDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class UpdateInnerBlock(private val url: String, private val jsInterface: CommonJavaScriptInterface) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val bean = request<CheckUpdateBean>(url)
        val version = CacheDiskUtils.getInstance("cache").getString("version", null)
        if (bean.version_num > (version?.toInt() ?: BuildConfig.VERSION_CODE)) {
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
        val filesDir = jsInterface.activity!!.filesDir
        val zip = File(jsInterface.activity.cacheDir, "h5.zip")
        download(zipUrl, zip)
        withContext(Dispatchers.IO) { ZipUtils.unzipFile(zip, filesDir) }
        CacheDiskUtils.getInstance("cache").put("version", version)
        jsInterface.webView?.loadUrl("file://$filesDir${API.FOLDER_PATH}")
        ToastUtils.showShort("更新完成")
    }
}
