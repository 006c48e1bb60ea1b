/*
 * Robolectric tests of MainActivity's WebView shell and its payment handling. A local HTTP server
 * from stubs/ShopServer.java runs in its own JVM and answers the pay links. The pay helper passes
 * a link through the WebViewClient and then pumps the main looper until a condition holds;
 * snackbar builds on pay to read the message that is shown. java.lang.reflect.Proxy fakes
 * WebResourceRequest and IWXAPI. Reflection swaps MainActivity's api field and calls
 * BaseActivity's warning method.
 */
package com.shop.kousekki

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.widget.TextView
import com.shop.kousekki.activity.BaseActivity
import com.shop.kousekki.activity.MainActivity
import com.shop.kousekki.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import kotlinx.android.synthetic.main.activity_main.webView
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ShopTest {

    companion object {
        /**
         * Runs in the java launcher's single-source-file mode, and the argument 0 asks for any
         * free port. It starts with the companion object, once for all tests, and stopServer
         * destroys it after the last one.
         */
        private val server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShopServer.java", "0").start()
        /**
         * readLine blocks until the server prints its port as its first line of output. The URL
         * ends in payment_code=, so the query alipay_app&pay_sn=1 gives
         * payment_code=alipay_app&pay_sn=1.
         */
        private val payUrl = "http://127.0.0.1:${server.inputStream.bufferedReader().readLine()}/api/Memberpayment/pay?payment_code="

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.destroy()
        }
    }

    /** Plays the device's WebView provider, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class ShadowFileChooserParams {
        /**
         * parseResult gives the picked Uri as a one-element array. It gives null when the result
         * Intent or its data is null, and it ignores the result code.
         */
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? = data?.data?.let { arrayOf(it) }
        }
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so the page is loaded and the
     * WebView attached.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun load(activity: MainActivity, url: String): Boolean {
        // Every method of the fake request returns the parsed Uri, so only getUrl may be called;
        // any other method would fail when its return value is cast.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) }
        // True means the app handled the URL itself, and false means the WebView is left to load
        // it.
        return shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, request as WebResourceRequest)
    }

    /** Follows a pay link and idles until [done]; the loading dialog shows meanwhile. */
    private fun pay(activity: MainActivity, query: String, done: () -> Boolean) {
        // The link must be taken over by the app, and the loading dialog must already be up before
        // the looper runs.
        assertTrue(load(activity, payUrl + query))
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("loading"))
        val deadline = System.currentTimeMillis() + 20_000
        // Each pass runs queued main-thread work, then sleeps 10 ms of real time so work outside
        // the main looper can progress. After 20 s the loop stops, and the asserts that follow
        // report the failure.
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A last idle runs whatever the result posted; after it the dialog must be gone.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("loading"))
    }

    private fun snackbar(query: String): String {
        val activity = launch()
        // Null until a Snackbar is shown in the window.
        val text = { activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text }
        pay(activity, query) { text() != null }
        return text().toString()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as ShopApplication
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        // The manifest must not allow cleartext traffic.
        assertEquals(0, app.applicationInfo.flags and ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        val webView = controller.get().webView
        assertEquals("https://www.shop.example/wap/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" ds_app_client"))
        // Destroying the activity is expected to destroy its WebView too.
        controller.destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun backGoesBackInHistoryThenCloses() {
        val activity = launch()
        // setCanGoBack fakes the history. With history, back must step back exactly once and keep
        // the activity; without it, back finishes the activity.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileUploadHandsThePickOrNullToThePageOnce() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Records each callback delivery, and a null result is kept as null.
        val received = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
        }
        val choose = {
            shadowOf(activity.webView).webChromeClient
                .onShowFileChooser(activity.webView, ValueCallback { received.add(it?.toList()) }, params)
        }
        choose()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The first chooser must start a pick for a result with request code 256.
        assertEquals(256, started.requestCode)
        val picked = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        controller.pause().resume()
        // A second chooser gets no result, and it goes through two more pause and resume cycles.
        choose()
        controller.pause().resume().pause().resume()
        // The first chooser's callback must get the pick and the second's must get a single null,
        // with nothing more.
        assertEquals(listOf(listOf(picked), null), received)
    }

    @Test
    fun weixinLinkOpensInItsAppOrStaysInTheWebView() {
        val activity = launch()
        // A weixin link is claimed and opened with ACTION_VIEW on the same Uri, while the shop's
        // http link is left to the WebView.
        assertTrue(load(activity, "weixin://wap/pay?prepayid=1"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=1"), started.data)
        assertFalse(load(activity, "http://www.shop.example/wap/cart.html"))
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the intent; the weixin link must then stay in the WebView.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(load(activity, "weixin://wap/pay?prepayid=2"))
    }

    @Test
    fun aliPay() {
        // Without pay_sn the server answers code 400 with pay_sn missing, which must show as the
        // Alipay failure text. A signed order for pay_sn 1 must show the duplicate-request text.
        assertEquals("支付宝支付失败", snackbar("alipay_app"))
        assertEquals("重复请求", snackbar("alipay_app&pay_sn=1"))
        // After 10 seconds on SystemClock, the same order must show the failure text again.
        SystemClock.sleep(10_000)
        assertEquals("支付宝支付失败", snackbar("alipay_app&pay_sn=1"))
    }

    @Test
    fun weChatPay() {
        val activity = launch()
        var sent: PayReq? = null
        // The fake takes the first argument of any call as the PayReq and answers true, so a call
        // that does not pass a PayReq first would fail.
        val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, _, args ->
            sent = args[0] as PayReq
            true
        }
        // Swapped in after launch so the pay call reaches the fake.
        MainActivity::class.java.getDeclaredField("api").apply { isAccessible = true }.set(activity, api)
        pay(activity, "wxpay_app&pay_sn=8") { sent != null }
        // The server turns pay_sn 8 into prepayid wx8 and drops package from its reply after
        // signing. Sign=WXPay is therefore expected to come from the app.
        assertEquals("WECHAT_APP_ID", sent!!.appId)
        assertEquals("wx8", sent!!.prepayId)
        assertEquals("Sign=WXPay", sent!!.packageValue)
        // Without pay_sn the server fails, so the WeChat failure text is expected.
        assertEquals("微信支付失败", snackbar("wxpay_app"))
    }

    @Test
    fun weChatAnswerReloadsThePage() {
        val activity = launch()
        // The shop page is launched first. PayResp's type is the pay command, so the answer must
        // reload that WebView once and close the entry activity.
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        entry.onResp(PayResp())
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        assertTrue(entry.isFinishing)
    }

    @Test
    fun warningShowsTheMessageCentred() {
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // warning is reached through BaseActivity by reflection and called on the entry activity.
        BaseActivity::class.java.getDeclaredMethod("warning", String::class.java)
            .apply { isAccessible = true }.invoke(entry, "库存不足")
        val toast = ShadowToast.getLatestToast()
        // The toast must be centred and use a custom view whose txtMessage holds the text.
        assertEquals(Gravity.CENTER, toast.gravity)
        assertEquals("库存不足", toast.view!!.findViewById<TextView>(R.id.txtMessage).text)
    }
}
