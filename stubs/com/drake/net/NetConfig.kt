// Stand-in for the Net library, which no registry serves, on OkHttp.
package com.drake.net

import kotlinx.coroutines.*
import okhttp3.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.*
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

suspend fun <R> call(path: String, json: String?, read: (ResponseBody) -> R) = withContext(Dispatchers.IO) {
    val request = Request.Builder().url(if (path.startsWith("http")) path else NetConfig.host + path)
    json?.let { request.post(it.toRequestBody("application/json".toMediaType())) }
    client.newCall(request.build()).execute().use {
        check(it.isSuccessful) { it.code }
        read(it.body!!)
    }
}

suspend inline fun <reified R> request(path: String, json: String? = null): R =
    call(path, json) { NetConfig.converter.onConvert(R::class.java, it.string()) }

suspend fun download(path: String, file: File) = call(path, null) { file.apply { writeBytes(it.bytes()) } }
