/*
 * At process start, sets the Net library's host to the update_api value cached under "cache", or
 * to HOST_UPDATE when none is stored, adds a Gson converter, and turns off LogUtils output.
 */
package com.meldavan.container

import android.app.Application
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.LogUtils
import com.drake.net.NetConfig

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        val updateApi = CacheDiskUtils.getInstance("cache").getString("update_api",null)
        NetConfig.initialize(updateApi?:API.HOST_UPDATE){
            addConverter(GsonConverter())
        }
        LogUtils.getConfig().setLogSwitch(false)

    }

}
