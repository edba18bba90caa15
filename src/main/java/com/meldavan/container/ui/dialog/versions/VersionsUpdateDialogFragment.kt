/*
 * Shows the new version number in a one-line dialog and carries out the chosen update. A
 * VersionsUpdateClickListener on the text gets the bean and this fragment. downloadZip hands a
 * page archive to the JavaScript interface, while downloadApk downloads an APK into the cache
 * directory and starts its install. Both close the dialog.
 */
package com.meldavan.container.ui.dialog.versions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.CacheDiskUtils
import com.drake.net.download
import com.drake.net.utils.scope
import com.meldavan.container.bean.CheckUpdateBean
import com.meldavan.container.ui.web.CommonJavaScriptInterface
import java.io.File
import kotlin.jvm.internal.Ref

class VersionsUpdateDialogFragment(
    private val checkUpdateBean: CheckUpdateBean,
    private val jsInterface: CommonJavaScriptInterface,
) : DialogFragment() {

    /**
     * The disk cache named "cache", the same store the tests seed with "update_api".
     */
    val cacheDiskUtils = CacheDiskUtils.getInstance("cache")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(context).apply {
            text = "新版本 ${checkUpdateBean.version_num}，点击更新"
            setOnClickListener(VersionsUpdateClickListener(Ref.LongRef(), checkUpdateBean, this@VersionsUpdateDialogFragment))
        }

    fun getBaseUrl(updateApi: String) = updateApi.substringBefore("api/")

    fun downloadZip(url: String, version: Int) {
        // Throws IllegalArgumentException when the bean has no download entry, before anything is
        // handed on or dismissed.
        require(!checkUpdateBean.download.isNullOrEmpty())
        jsInterface.downloadZip(url, version.toString())
        dismiss()
    }

    fun downloadApk(name: String, url: String, version: Int) {
        val apk = File(requireContext().cacheDir, "$name.apk")
        // The dialog closes at once, and the download and installApp follow in a coroutine; a
        // failed download never reaches installApp.
        dismiss()
        scope { AppUtils.installApp(download(url, apk)) }
    }
}
