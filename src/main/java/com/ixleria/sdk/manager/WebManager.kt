/*
 * A WebView that shows three bundled asset pages (3DS, redirect and receipt) and links them to a
 * WebViewCallback through a JavaScript object exposed as "sdk". A caller starts a flow with
 * process3DS, processRedirect or processReceipt. That call stores the listener and its one input
 * string, clears the other two inputs, and loads the matching page. The redirect and receipt flows
 * first test the remote URL on a background thread, then post the outcome to the main looper. The
 * page reads its input back through the bridge getters and reports results through the bridge
 * callbacks; most of these reset CURRENT_STATE to NONE. A process method must run before anything
 * touches the lateinit listener.
 */
package com.ixleria.sdk.manager

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixleria.sdk.engine.paymentForm.generator.WebViewCallback
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.util.ErrorTracker
import com.ixleria.sdk.util.SdkLogger
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

class WebManager(context: Context, attributeSet: AttributeSet?) : WebView(context, attributeSet) {

    /**
     * All three pages are local assets; init disables file-URL cross access for them.
     */
    private val THREEDS_URL = "file:///android_asset/3ds.html"
    private val REDIRECT_URL = "file:///android_asset/redirect.html"
    private val RECEIPT_URL = "file:///android_asset/receipt.html"

    /**
     * Records which flow page is loaded. It is set before loadUrl so that onPageFinished sees it,
     * and it returns to NONE after most bridge results or a failed load.
     */
    private var CURRENT_STATE = STATE.NONE

    enum class STATE {
        THREEDS,
        REDIRECT,
        RECEIPT,
        NONE
    }

    /**
     * Only the input of the active flow is non-empty, because each process method clears the
     * others. For example, instruction() returns "" during a redirect.
     */
    private var instruction = ""
    private var answer = ""

    internal var response = ""
        private set

    /**
     * Assigned by every process method; a bridge or page callback arriving first would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var paymentFormGeneratorListener: WebViewCallback

    @Suppress
    private val javascriptInterface = object {
        @JavascriptInterface
        fun instruction(): String {
            return instruction
        }

        @JavascriptInterface
        fun success(res: String) {
            // success, error, choice and cancel call the listener directly on the bridge thread,
            // whereas dccError and closeReceipt post to the main looper.
            paymentFormGeneratorListener.onWebViewSuccess(res)
            CURRENT_STATE = STATE.NONE
        }

        @JavascriptInterface
        fun error(err: String) {
            // Returns the original instruction with the page's error so the listener can relate
            // the failure to its request.
            paymentFormGeneratorListener.onWebViewError(err, instruction)
            CURRENT_STATE = STATE.NONE
        }

        @JavascriptInterface
        fun ready() {

        }

        @JavascriptInterface
        fun redirectUrl(): String {

            return getRedirectUrl()
        }

        @JavascriptInterface
        fun choice(res: String) {
            paymentFormGeneratorListener.onDccChoiceSuccess(res)
            CURRENT_STATE = STATE.NONE

        }

        @JavascriptInterface
        fun cancel(res: String) {
            // The page payload is ignored; the listener is only told the choice was cancelled.
            paymentFormGeneratorListener.onDccChoiceCancel()
            CURRENT_STATE = STATE.NONE

        }

        @JavascriptInterface
        fun dccError(res: String) {
            // Records the redirect answer and the page payload, then reports a redirect error
            // carrying the original answer, not the page payload.
            ErrorTracker.send(
                    callingClass = javaClass,
                    message = "DCC encounter error, default case was called",
                    extraData = mapOf("answer" to answer, "res" to res)
            )
            Handler(Looper.getMainLooper()).post {
                paymentFormGeneratorListener.onRedirectError(answer)
            }
            CURRENT_STATE = STATE.NONE
        }

        @JavascriptInterface
        fun receiptUrl(): String {
            return JSONObject(response).optJSONObject("_reserved").optJSONObject("receipt").getString("url") + "&language=" + Locale.getDefault().language
        }

        @JavascriptInterface
        fun closeReceipt() {
            Handler(Looper.getMainLooper()).post {
                // Hands back the same response that processReceipt received.
                paymentFormGeneratorListener.onReceiptClosed(response)
            }
            CURRENT_STATE = STATE.NONE

        }
    }


    init {
        // Required by the bundled pages and the sdk bridge.
        settings.javaScriptEnabled = true
        // Remote debugging only for a debuggable host app, never in a release build.
        setWebContentsDebuggingEnabled(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.domStorageEnabled = true
        addJavascriptInterface(javascriptInterface, "sdk")
        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.apply {
                    // Only ERROR-level messages are logged, together with the current instruction.
                    // Returning true marks every message as handled.
                    if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        SdkLogger.error("Blocking JavaScript Error in 3DS Process: ${this.message()} -- line ${this.lineNumber()} of ${this.sourceId()} -- Instruction: $instruction")
                    }
                }
                return true
            }
        }
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Reports visibility only as true. It fires when a flow state is set or when the
                // 3DS target asks to be visible.
                if (isRedirectRunning() || is3dsVisible() || isReceiptDisplayed()) {
                    paymentFormGeneratorListener.onWebviewVisible(true)
                }
            }
        }
    }

    private fun getRedirectUrl(): String {
        return JSONObject(answer).optString("redirectUrl") + "&language=" + Locale.getDefault().language
    }

    internal fun process3DS(instruction: String, paymentFormGeneratorListener: WebViewCallback) {
        this.paymentFormGeneratorListener = paymentFormGeneratorListener
        this.response = ""
        this.instruction = instruction
        this.answer = ""
        load3DS(instruction)
    }

    internal fun processRedirect(answer: String, paymentFormGeneratorListener: WebViewCallback) {
        this.paymentFormGeneratorListener = paymentFormGeneratorListener
        this.response = ""
        this.answer = answer
        this.instruction = ""
        loadRedirect(answer)
    }

    internal fun processReceipt(response: String, paymentFormGeneratorListener: WebViewCallback) {
        this.paymentFormGeneratorListener = paymentFormGeneratorListener
        this.response = response
        this.answer = ""
        this.instruction = ""
        loadReceipt(response)
    }

    internal fun isRedirectRunning(): Boolean {
        return CURRENT_STATE == STATE.REDIRECT
    }

    internal fun isReceiptDisplayed(): Boolean {
        return CURRENT_STATE == STATE.RECEIPT
    }

    private fun is3dsVisible(): Boolean {
        return try {
            // Reads value.target.visible. Any missing key or malformed JSON yields false. This
            // check does not depend on CURRENT_STATE.
            JSONObject(instruction).getJSONObject("value").getJSONObject("target").optBoolean("visible", false)
        } catch (e: Exception) {
            false
        }
    }

    private fun load3DS(instruction: String) {
        try {
            // Parsed only to check that value.target exists; the result is discarded.
            JSONObject(instruction).getJSONObject("value").getJSONObject("target")
            CURRENT_STATE = STATE.THREEDS
            loadUrl(THREEDS_URL)
        } catch (e: Exception) {
            paymentFormGeneratorListener.onWebViewError("instruction not valid")
            CURRENT_STATE = STATE.NONE
        }
    }


    private fun loadRedirect(answer: String) {
        try {
            // Validates that answer is JSON. getRedirectUrl alone would not throw on a missing
            // key.
            JSONObject(answer)
            // The callback runs on a background thread, so the state change and loadUrl are posted
            // to the main looper, where WebView calls must run.
            isUrlReachable(getRedirectUrl()) {
                Handler(Looper.getMainLooper()).post {
                    if (it) {
                        this@WebManager.CURRENT_STATE = STATE.REDIRECT
                        loadUrl(REDIRECT_URL)
                    } else {
                        ErrorTracker.send(
                                callingClass = javaClass,
                                message = "DCC choice encounter error, URL is unreachable",
                                extraData = mapOf("answer" to answer)
                        )
                        paymentFormGeneratorListener.onRedirectError(answer)
                        this@WebManager.CURRENT_STATE = STATE.NONE
                    }
                }
            }
        } catch (e: Exception) {
            // A synchronous failure reports a fixed text rather than the answer.
            paymentFormGeneratorListener.onRedirectError("instruction not valid")
            CURRENT_STATE = STATE.NONE
        }
    }

    private fun loadReceipt(response: String) {
        try {
            // If _reserved or receipt is absent, optJSONObject returns null and the chained call
            // throws. The catch below handles that case.
            val url = JSONObject(response).optJSONObject("_reserved").optJSONObject("receipt").optString("url")

            isUrlReachable(url) { isReachable ->
                Handler(Looper.getMainLooper()).post {
                    if (isReachable) {
                        CURRENT_STATE = STATE.RECEIPT
                        loadUrl(RECEIPT_URL)
                    } else {
                        ErrorTracker.send(
                                callingClass = javaClass,
                                message = "DCC receipt URL is unreachable",
                                extraData = mapOf("response" to response)
                        )
                        // An unreachable receipt is reported as closed, handing the response back
                        // unchanged.
                        paymentFormGeneratorListener.onReceiptClosed(response)
                    }
                }
            }

        } catch (e: Exception) {
            ErrorTracker.send(
                    callingClass = javaClass,
                    message = "DCC receipt encounter error",
                    extraData = mapOf("response" to response),
                    lyraMobException = LyraMobException(LyraMobException.ErrorType.UNEXPECTED_ERROR, e)
            )
            paymentFormGeneratorListener.onReceiptClosed(response)
            CURRENT_STATE = STATE.NONE
        }
    }

    private fun isUrlReachable(url: String, callback: (Boolean) -> Unit) {
        // Runs on the AsyncTask thread pool and calls the callback exactly once, on that thread.
        // The result is true only when a network is connected and the server answers HTTP 200. Any
        // other status, any exception or no network gives false.
        AsyncTask.execute {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            if (activeNetwork?.isConnected == true) {
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    // Each timeout is 10 000 ms, so a stalled host yields false after about 20
                    // seconds at most.
                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000
                    connection.connect()
                    val reachable = connection.responseCode == HttpURLConnection.HTTP_OK
                    connection.disconnect()
                    callback.invoke(reachable)
                } catch (e: Exception) {
                    callback.invoke(false)
                }
            } else {
                callback.invoke(false)
            }
        }
    }

}
