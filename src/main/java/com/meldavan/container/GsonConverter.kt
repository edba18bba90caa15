/*
 * Gives Net String results the raw body unchanged and parses every other target type with Gson.
 */
package com.meldavan.container

import com.blankj.utilcode.util.GsonUtils
import com.drake.net.NetConverter
import java.lang.reflect.Type

class GsonConverter : NetConverter {
    override fun <R> onConvert(succeed: Type, body: String): R =
        if (succeed == String::class.java) body as R else GsonUtils.fromJson(body, succeed)
}
