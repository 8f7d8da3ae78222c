/*
 * Covers the web pages the payment dialog shows in its WebView. A recording proxy in front of the
 * payment server logs each request's ecsPaymentId header and body, with the id returned in its
 * answer. This lets tests check that a follow-up request carries the id of the previous answer.
 * The test calls the bridge's JavascriptInterface methods by reflection, then runs the main looper
 * so the dialog reacts. start must run before the page helpers, which read the dialog's web view.
 */
package com.ixleria.sdk.web

import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import androidx.appcompat.app.AppCompatActivity
import com.ixleria.sdk.Fixtures
import com.ixleria.sdk.Fixtures.RecordingHandler
import com.ixleria.sdk.Fixtures.dnaJson
import com.ixleria.sdk.Fixtures.formToken
import com.ixleria.sdk.Fixtures.pay
import com.ixleria.sdk.Fixtures.paymentDialog
import com.ixleria.sdk.Fixtures.typeCardAndPay
import com.ixleria.sdk.Fixtures.url
import com.ixleria.sdk.Fixtures.waitFor
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.exception.LyraMobException.ErrorType.UNEXPECTED_ERROR
import com.ixleria.sdk.manager.WebManager
import com.sun.net.httpserver.HttpServer
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The 3-D Secure, currency-choice and receipt pages, with the test doing the page's part through the "sdk" bridge. */
@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    private lateinit var server: HttpServer
    private lateinit var recorder: HttpServer
    private lateinit var activity: AppCompatActivity
    private val handler = RecordingHandler()
    private val requests = CopyOnWriteArrayList<Pair<String?, JSONObject>>() // ecsPaymentId header, body
    /**
     * Ids returned in the proxied answers, in the order the answers pass; like requests, the list
     * is copy-on-write because the proxy callback runs on server threads while the test thread
     * reads it.
     */
    private val answerIds = CopyOnWriteArrayList<String?>()
    /**
     * When set, the payment server stops right after the first answer, so the SDK's next call
     * finds it unreachable.
     */
    private var stopServerAfterAnswer = false

    @Before fun setUp() {
        server = Fixtures.startServer()
        recorder = Fixtures.recordingProxy(server) { id, body, answeredId ->
            requests += id to body
            answerIds += answeredId
            if (stopServerAfterAnswer) server.stop(0)
        }
        activity = Fixtures.activity()
        // Payment API calls go to the recorder, which passes them on to server.
        Fixtures.initialize(activity, server, mapOf(Lyra.OPTION_PAYMENT_API_URL to url(recorder)))
    }

    @After fun tearDown() {
        recorder.stop(0)
        server.stop(0)
    }

    private fun start(formToken: String = formToken()) {
        Lyra.process(activity.supportFragmentManager, formToken, handler)
        assertTrue(waitFor { paymentDialog(activity)?.view != null })
        // Robolectric's WebView loads nothing by itself; firing the success callbacks lets
        // WebManager treat the page as loaded.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
    }

    private val dialog get() = paymentDialog(activity)!!
    private val web get() = dialog.binding.webRenderer

    private fun bridgeMethods(web: WebManager) = shadowOf(web).getJavascriptInterface("sdk").let { bridge ->
        bridge.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }.associateBy { it.name }
    }

    /** Calls [name] on the bridge, from a thread of its own as the page's calls come. */
    private fun sdk(name: String, vararg args: String): String? {
        val bridge = shadowOf(web).getJavascriptInterface("sdk")
        val method = bridgeMethods(web).getValue(name).apply { isAccessible = true }
        // Blocks until the call returns, so a bridge exception surfaces here. The looper is then
        // idled so that work the method posted to the main thread runs before the caller checks.
        val result = Executors.newSingleThreadExecutor().submit(Callable { method.invoke(bridge, *args) }).get()
        shadowOf(Looper.getMainLooper()).idle()
        return result as String?
    }

    /** Waits for WebManager to load [page] and show it (the WebView finishes each load, see [start]). */
    private fun showPage(page: String, loaded: () -> Boolean = { true }) = assertTrue(page, waitFor {
        shadowOf(web).lastLoadedUrl == "file:///android_asset/$page" && loaded() &&
            dialog.binding.webViewLayout.visibility == View.VISIBLE
    })

    private fun assertPaid() {
        // Waiting for either outcome stops an error from turning into a timeout; the error is
        // asserted null before the answer is read.
        assertTrue(waitFor { handler.response != null || handler.error != null })
        assertNull(handler.error)
        val answer = JSONObject(JSONObject(handler.response.toString()).getString("kr-answer"))
        assertEquals("PAID", answer.getString("orderStatus"))
    }

    @Test fun pagesCallOnlyWhatTheBridgeOffers() {
        val webManager = WebManager(activity, null)
        // Pages loaded from file URLs may not read other files or other origins.
        assertFalse(webManager.settings.allowFileAccessFromFileURLs || webManager.settings.allowUniversalAccessFromFileURLs)
        val offered = bridgeMethods(webManager).keys
        for (page in listOf("3ds.html", "redirect.html", "receipt.html")) {
            // Every sdk.name( call found in a page's source must be a bridge method, and each page
            // must make at least one.
            val called = Regex("""\bsdk\.(\w+)\(""").findAll(activity.assets.open(page).reader().readText())
                .map { it.groupValues[1] }.toSet()
            assertTrue("$page calls $called", called.isNotEmpty() && offered.containsAll(called))
        }
    }

    @Test fun strongAuthenticationThroughTheBridgeEndsInSuccess() {
        start()
        // With this card number the server answers with a 3-D Secure instruction, and 3ds.html
        // shows.
        typeCardAndPay(activity, "4012000000000032")
        showPage("3ds.html")
        val value = JSONObject(sdk("instruction")!!).getJSONObject("value")
        // The success result echoes the name and id of the instruction read from the bridge.
        sdk("success", JSONObject().put("name", value["name"]).put("id", value["id"]).put("status", "AUTHENTICATED").toString())
        assertPaid()
        // Exactly two requests: the payment, then the instruction result. The second is sent with
        // the ecsPaymentId returned by the first answer and with the instruction's id.
        assertEquals(2, requests.size)
        assertEquals(answerIds[0], requests[1].first)
        assertEquals(value["id"], JSONObject(requests[1].second.getString("instructionResult"))["id"])
    }

    @Test fun bridgeErrorOnARealInstructionOrAnInstructionWithoutTargetEndsWithUnexpectedError() {
        // In PRODUCTION mode, an error from the page ends the payment with UNEXPECTED_ERROR.
        start(formToken(dnaJson { put("mode", "PRODUCTION") }))
        typeCardAndPay(activity, "4012000000000032")
        showPage("3ds.html")
        sdk("error", "Authentication cancelled by the customer")
        assertTrue(waitFor { handler.error != null })
        assertEquals(UNEXPECTED_ERROR.errorCode, handler.error!!.errorCode)

        handler.error = null
        start()
        typeCardAndPay(activity, "4012000000000032")
        showPage("3ds.html")
        // An instruction without a target, pushed straight into the dialog, also ends with
        // UNEXPECTED_ERROR and closes the dialog.
        dialog.load3DS("""{"value": {"name": "CHALLENGE"}}""")
        assertTrue(waitFor { handler.error != null })
        assertEquals(UNEXPECTED_ERROR.errorCode, handler.error!!.errorCode)
        assertTrue(waitFor { paymentDialog(activity) == null })
    }

    @Test fun unreachableCurrencyOfferEndsWithUnexpectedError() {
        // The server answers the payment and then stops, so the currency offer that follows for
        // this card cannot be fetched. The dialog shows the error code instead of a page.
        stopServerAfterAnswer = true
        start()
        typeCardAndPay(activity, "4556730000000002")
        assertTrue(waitFor { dialog.isErrorStatusMessageVisible() })
        assertTrue(dialog.getErrorStatusMessage(), dialog.getErrorStatusMessage().contains(UNEXPECTED_ERROR.errorCode))
        assertEquals(View.GONE, dialog.binding.webViewLayout.visibility)
    }

    /** A card issued in USD on an EUR payment: [leaveOffer] leaves the first offer, [closeReceipt] the receipt. */
    private fun payWithCurrencyChoice(leaveOffer: () -> Unit, closeReceipt: () -> Unit) {
        start()
        typeCardAndPay(activity, "4556730000000002")
        // This card leads to the currency offer on redirect.html; isRedirectRunning confirms that
        // the redirect has started.
        showPage("redirect.html") { dialog.isRedirectRunning() }
        leaveOffer()
        // Leaving the offer hides the web layout and returns to the form, with the dialog still
        // open and nothing reported to the handler.
        assertTrue(waitFor { dialog.binding.webViewLayout.visibility == View.GONE })
        assertTrue(dialog.dialog!!.isShowing)
        assertNull(handler.response ?: handler.error)

        pay(activity)
        showPage("redirect.html") { dialog.isRedirectRunning() }
        // The choice sends back the redirect URL given by the bridge and picks the card's
        // currency.
        val choice = JSONObject().put("redirectUrl", sdk("redirectUrl")).put("currencyChoice", "CARD_CURRENCY")
        sdk("choice", choice.toString())
        showPage("receipt.html") { dialog.isReceiptDisplayed() }
        // answerIds[1] is the id returned for the second payment; the choice request carries it,
        // along with the choice JSON exactly as sent.
        assertEquals(answerIds[1], requests.last().first)
        assertEquals(choice.toString(), requests.last().second.getString("redirectRequestData"))
        closeReceipt()
        assertPaid()
    }

    @Test fun currencyChoiceAndReceiptThroughTheBridge() =
        payWithCurrencyChoice({ sdk("cancel", "cancelled by the customer") }, { sdk("closeReceipt") })

    /**
     * Back acts like the bridge calls: on the offer it returns to the form, and on the receipt it
     * ends the payment, which assertPaid then checks.
     */
    @Test fun backOnTheOfferGoesBackToTheFormAndOnTheReceiptEndsThePayment() =
        payWithCurrencyChoice({ dialog.dialog!!.onBackPressed() }, { dialog.dialog!!.onBackPressed() })
}
