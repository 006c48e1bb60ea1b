package com.shop.kousekki.model

/**
 * 阿里支付Model
 */
class AliPayModel {

    /**
     * 阿里支付调用信息
     */
    var content: String = ""

}
