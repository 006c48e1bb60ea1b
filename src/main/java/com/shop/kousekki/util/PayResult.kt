package com.shop.kousekki.util

/**
 * 支付宝支付结果（PayTask.payV2返回的Map）
 */
class PayResult(rawResult: Map<String, String>) {

    /**
     * 结果码：9000成功，6001取消，5000重复请求
     */
    val resultStatus: String? = rawResult["resultStatus"]
}
