/*
 * Holds the app's fixed addresses and paths: the web entry page bundled in assets, the status bar
 * color, and the update host with the query paths used for update checks.
 */
package com.meldavan.container

object API {

    val BASE_DOMAIN = listOf<String>(
        "https://portal.example",
    )

    const val CHAT_API = "https://chat.example"
    const val CHAT_API_IMAGE = "https://chatimg.example"

    const val STATUS_BAR_COLOR = "#d1d3d9"
    const val FOLDER_PATH = "/h5_c777/index.html"
    /**
     * INDEX_HTML is FOLDER_PATH inside the APK assets, while DownloadZipBlock loads the same
     * FOLDER_PATH under filesDir after an update.
     */
    const val INDEX_HTML = "file:///android_asset${FOLDER_PATH}"

    const val HOST_UPDATE = "http://203.0.113.1/gov/"
    const val HOT_UPDATE_INFO = "api/download?cate_id=18&platform=2&update_method=1"
    const val UPDATE_INFO =
        "api/download?cate_id=18&platform=2&update_method=2"
}
