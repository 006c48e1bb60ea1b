package com.shop.kousekki.event

/**
 * 支付回调
 */
class PayEvent
