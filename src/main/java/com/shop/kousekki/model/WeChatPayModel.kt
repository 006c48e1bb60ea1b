package com.shop.kousekki.model

/**
 * 微信支付Model
 */
data class WeChatPayModel(

        /**
         * 公众账号ID
         */
        var appid: String = "",

        /**
         * 随机字符串
         */
        var noncestr: String = "",

        /**
         * 商户号
         */
        var partnerid: String = "",

        /**
         * 预支付交易会话ID
         */
        var prepayid: String = "",

        /**
         * 签名
         */
        var sign: String = "",

        /**
         * 时间戳
         */
        var timestamp: String = ""
)
