/*
 * Receives WeChat's answer to a payment. The IWXAPI reads the intent WeChat opened it with,
 * whether at creation or delivered later, and calls back onResp. A pay answer of any outcome is
 * posted as a PayEvent on the default EventBus, and the activity then closes.
 */
package com.shop.kousekki.wxapi

import android.content.Intent
import android.os.Bundle
import com.shop.kousekki.activity.BaseActivity
import com.shop.kousekki.event.PayEvent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus

/**
 * 微信支付结果回调，微信按包名.wxapi.WXPayEntryActivity调起
 */
class WXPayEntryActivity : BaseActivity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID")
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest answer.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {}

    /**
     * finish runs for every answer, pay or not, so this screen always closes.
     */
    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.getDefault().post(PayEvent())
        }
        finish()
    }
}
