/*
 * Hosts the shop's mobile site in a WebView and intercepts navigations that need native handling.
 * Payment links are caught in parseUrl and sent to aliPay or weChatPay. Each of these fetches
 * order data through WebService on an IO thread and hands it to the Alipay or WeChat SDK, with a
 * loading dialog shown meanwhile. File uploads requested by the page go to a system chooser
 * through uploadCallback, which onActivityResult answers and clears, or onResume does if no result
 * came back. A PayEvent on the default EventBus reloads the page, and onDestroy tears down the bus
 * registration, pending requests and the WebView.
 */
package com.shop.kousekki.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.alipay.sdk.app.PayTask
import com.google.android.material.snackbar.Snackbar
import com.shop.kousekki.DialogFragmentLoading
import com.shop.kousekki.R
import com.shop.kousekki.event.PayEvent
import com.shop.kousekki.model.WeChatPayModel
import com.shop.kousekki.network.ApiService
import com.shop.kousekki.network.service.WebService
import com.shop.kousekki.util.PayResult
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any page loads, so it is set by the time weChatPay's onNext uses
     * it.
     */
    private lateinit var api: IWXAPI

    /**
     * Built when the activity object is constructed; both payment methods send their requests
     * through it.
     */
    private val service: WebService = ApiService().createWebService()

    /**
     * Collects every payment subscription so onDestroy can cancel requests still in flight.
     */
    private val disposables = CompositeDisposable()

    /**
     * Pending answer for the page's file input; non-null only between onShowFileChooser and the
     * matching result or resume.
     */
    private var uploadCallback: ValueCallback<Array<Uri>>? = null
    private val fileChooserRequestCode: Int = 256

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        setContentView(R.layout.activity_main)
        // Registered before the page loads so a PayEvent can reach handlePay; unregistered in
        // onDestroy.
        EventBus.getDefault().register(this)
        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID")
        initWebView()
        webView.loadUrl("https://www.shop.example/wap/index.html")
    }

    override fun onResume() {
        super.onResume()
        // Android delivers onActivityResult before onResume, so a real selection has already been
        // passed on and cleared by now. A callback still pending means nothing came back, and it
        // is answered with null so the page's file input can open again.
        uploadCallback?.let {
            it.onReceiveValue(null)
            uploadCallback = null
        }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseResult turns the chooser's result into URIs, or null when cancelled; the callback
        // is cleared either way so onResume does not answer it a second time.
        if (requestCode == fileChooserRequestCode) {
            uploadCallback?.let {
                val result =
                    WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                it.onReceiveValue(result)
            }
            uploadCallback = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Disposing here stops payment observers from touching the WebView that is destroyed on
        // the next line.
        disposables.dispose()
        webView.destroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request becomes the string "null", which parseUrl rejects, so the WebView
                // loads as usual; returning true cancels the WebView's own load.
                return if (parseUrl(request?.url.toString())) {
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Kept until onActivityResult or onResume answers it; returning true tells the
                // WebView the app will call it.
                uploadCallback = filePathCallback
                fileChooserParams?.createIntent()?.let {
                    startActivityForResult(it, fileChooserRequestCode)
                }
                return true
            }
        }
        webView.settings.apply {
            allowFileAccess = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            setSupportZoom(true)
            builtInZoomControls = true
            useWideViewPort = true
            setSupportMultipleWindows(false)
            setAppCacheEnabled(true)
            domStorageEnabled = true
            javaScriptEnabled = true
            setGeolocationEnabled(true)
            // Appends a fixed marker to the default user agent, so every request from the page
            // carries it.
            userAgentString = "$userAgentString ds_app_client"
        }
    }

    private fun parseUrl(url: String): Boolean {
        // Example: a pay URL with payment_code=alipay_app goes to aliPay and returns true, so the
        // WebView never loads it; a pay URL with any other payment_code falls through and returns
        // false.
        if (url.contains("/api/Memberpayment/pay?")) {
            if (url.contains("payment_code=alipay_app")) {
                aliPay(url)
                return true
            } else if (url.contains("payment_code=wxpay_app")) {
                weChatPay(url)
                return true
            }
        } else if (url.startsWith("weixin://")) {
            return try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                true
            } catch (ignore: Exception) {
                false
            }
        }
        return false
    }

    private fun aliPay(url: String) {
        // The dialog is shown when the chain is subscribed and hidden on success or error, through
        // doOnSubscribe and doOnTerminate below.
        val loading = DialogFragmentLoading()
        loading.setFragmentManager(supportFragmentManager)
        service.aliPay(url)
            .subscribeOn(Schedulers.io())
            .map {
                // Runs on the IO thread chosen above, so the blocking payV2 call stays off the
                // main thread; a code other than 10000, or a null result, becomes an error that
                // reaches onError.
                if (it.code == 10000) {
                    PayTask(this@MainActivity).payV2(it.result!!.content, true)
                } else {
                    throw RuntimeException()
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loading.show() }
            .doOnTerminate { loading.hide() }
            .subscribe(object : Observer<Map<String, String>> {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                // Only status 9000 reloads the page; 6001 and 5000 show their own messages, and
                // any other status shows the failure message.
                override fun onNext(result: Map<String, String>) {
                    val payResult = PayResult(result)
                    when {
                        TextUtils.equals(payResult.resultStatus, "9000") -> {
                            webView.reload()
                            Snackbar.make(webView, "支付宝支付成功", Snackbar.LENGTH_SHORT).show()
                        }
                        TextUtils.equals(payResult.resultStatus, "6001") -> {
                            Snackbar.make(
                                webView,
                                "取消支付宝支付",
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                        TextUtils.equals(payResult.resultStatus, "5000") -> {
                            Snackbar.make(webView, "重复请求", Snackbar.LENGTH_SHORT).show()
                        }
                        else -> Snackbar.make(
                            webView,
                            "支付宝支付失败",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }

                // Network errors, a code other than 10000 and a missing result all end here with
                // the same failure message.
                override fun onError(e: Throwable) {
                    Snackbar.make(webView, "支付宝支付失败", Snackbar.LENGTH_SHORT).show()
                }

                override fun onComplete() {}
            })
    }

    private fun weChatPay(url: String) {
        // Same chain as aliPay, but the SDK call happens on the main thread in onNext, since the
        // map step only checks the response.
        val loading = DialogFragmentLoading()
        loading.setFragmentManager(supportFragmentManager)
        service.weChatPay(url)
            .subscribeOn(Schedulers.io())
            .map {
                if (it.code == 10000) {
                    // A 10000 response with no result throws, so onNext never receives null.
                    it.result ?: throw NullPointerException()
                } else {
                    throw RuntimeException()
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loading.show() }
            .doOnTerminate { loading.hide() }
            .subscribe(object : Observer<WeChatPayModel> {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(model: WeChatPayModel) {
                    // Copies the server's signed fields into the WeChat request; nothing in this
                    // method handles the payment's outcome.
                    api.sendReq(PayReq().apply {
                        appId = model.appid
                        nonceStr = model.noncestr
                        packageValue = "Sign=WXPay"
                        partnerId = model.partnerid
                        prepayId = model.prepayid
                        timeStamp = model.timestamp
                        sign = model.sign
                    })
                }

                override fun onError(e: Throwable) {
                    Snackbar.make(webView, "微信支付失败", Snackbar.LENGTH_SHORT).show()
                }

                override fun onComplete() {}
            })
    }

    /**
     * Called on the main thread for each PayEvent posted on the default bus; it reloads the page,
     * as a successful Alipay result does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handlePay(event: PayEvent) {
        webView.reload()
    }

}
