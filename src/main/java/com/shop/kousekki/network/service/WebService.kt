package com.shop.kousekki.network.service

import com.shop.kousekki.model.AliPayModel
import com.shop.kousekki.model.BaseModel
import com.shop.kousekki.model.WeChatPayModel
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * Retrofit网络库服务
 */
interface WebService {

    /**
     * 获取微信支付数据
     */
    @GET
    fun weChatPay(@Url url: String): Observable<BaseModel<WeChatPayModel>>

    /**
     * 获取阿里支付数据
     */
    @GET
    fun aliPay(@Url url: String): Observable<BaseModel<AliPayModel>>

}
