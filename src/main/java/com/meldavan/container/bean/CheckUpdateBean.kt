/*
 * Update-check response read by Gson; fields missing from the JSON stay null.
 */
package com.meldavan.container.bean

data class CheckUpdateBean(
    val download: String?,
    val version_num: Int,
    val download_url: String?,
)
