/*
 * Handles taps on the update button in VersionsUpdateDialogFragment. It ignores repeat taps,
 * builds a zip URL from the update host and the bean's download path, and asks the fragment to
 * download it. If that call throws, it falls back to downloading the APK from download_url.
 */
package com.meldavan.container.ui.dialog.versions

import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.meldavan.container.API
import com.meldavan.container.bean.CheckUpdateBean
import kotlin.jvm.internal.Ref

class VersionsUpdateClickListener(
    private val lastClickTime: Ref.LongRef,
    private val checkUpdateBean: CheckUpdateBean?,
    private val fragment: VersionsUpdateDialogFragment,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // lastClickTime is a shared Ref, so the debounce holds across taps. For example, taps at
        // 1000 ms and 1300 ms run only once, because 300 < 500.
        if (System.currentTimeMillis() - lastClickTime.element < 500)
            return
        lastClickTime.element = System.currentTimeMillis()

        val path = checkUpdateBean?.download
        val updateApi = fragment.cacheDiskUtils.getString("update_api",null)
        // getBaseUrl derives the host from the cached update_api string. Without a cached value,
        // HOST_UPDATE is used.
        val host = if (updateApi == null) API.HOST_UPDATE else {
            fragment.getBaseUrl(updateApi)
        }
        try {
            fragment.downloadZip(
                "$host$path",
                checkUpdateBean!!.version_num
            )
        } catch (e: Exception) {
            // A null bean makes the !! above throw. The fallback is then skipped, because
            // download_url is read through ?.
            if (checkUpdateBean?.download_url?.isNotEmpty() == true){
                fragment.downloadApk(checkUpdateBean.version_num.toString(),checkUpdateBean.download_url, checkUpdateBean.version_num)
            }
            e.printStackTrace()
        }
        ToastUtils.showShort("更新中...")
    }
}
