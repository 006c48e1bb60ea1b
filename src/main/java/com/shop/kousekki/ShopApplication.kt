/*
 * Runs once per process start, building the Network client for the shop's base URL and routing
 * Logger output to Android logcat.
 */
package com.shop.kousekki

import android.app.Application
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.shop.kousekki.network.Network

class ShopApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Network.Builder()
            .baseUrl("https://www.shop.example")
            .build()
        Logger.addLogAdapter(AndroidLogAdapter())
    }
}
