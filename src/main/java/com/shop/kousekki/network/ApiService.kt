package com.shop.kousekki.network

import com.shop.kousekki.network.service.WebService
import retrofit2.Retrofit

/**
 * Api Service
 */
class ApiService {

    /**
     * 获取api服务
     */
    fun createWebService(): WebService = retrofit().create(WebService::class.java)

    /**
     * 获取网络提供者
     */
    private fun retrofit(): Retrofit = Network.instance.retrofit()

}
