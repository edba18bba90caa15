// Stand-in for the Net library, which no registry serves: requests on OkHttp, just what the app calls.
package com.drake.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException
import java.lang.reflect.Type

private val client = OkHttpClient()

interface NetConverter {
    fun <R> onConvert(succeed: Type, body: String): R
}

object NetConfig {
    var host = ""
    lateinit var converter: NetConverter

    fun initialize(host: String, config: NetConfig.() -> Unit) {
        this.host = host
        config()
    }

    fun addConverter(converter: NetConverter) {
        this.converter = converter
    }
}

/** GETs [path], or POSTs [json] to it; a path that is not a full URL hangs from the host. */
suspend fun <R> call(path: String, json: String?, read: (ResponseBody) -> R) = withContext(Dispatchers.IO) {
    val request = Request.Builder().url(if (path.startsWith("http")) path else NetConfig.host + path)
    json?.let { request.post(it.toRequestBody("application/json".toMediaType())) }
    client.newCall(request.build()).execute().use {
        if (!it.isSuccessful) throw IOException("${it.code} ${it.request.url}")
        read(it.body!!)
    }
}

suspend inline fun <reified R> request(path: String, json: String? = null): R =
    call(path, json) { NetConfig.converter.onConvert(R::class.java, it.string()) }

suspend fun download(path: String, file: File) = call(path, null) { file.writeBytes(it.bytes()) }
