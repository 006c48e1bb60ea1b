/*
 * Generic response envelope: status code, message and nullable typed payload.
 */
package com.shop.kousekki.model

/**
 * 通用返回数据
 */
class BaseModel<T> {

    /**
     * 请求状态码
     */
    var code: Int = 0

    /**
     * 提示信息
     */
    var message: String = ""
    var result: T? = null
}
