/*
 * Runs Lyra.process end to end under Robolectric against a server started fresh for each test.
 * Tests drive the payment dialog through Fixtures and read the outcome from a RecordingHandler.
 * They cover a paid card, a card refused three times, cancelling from the header, calling process
 * before initialize, and malformed form tokens. process initializes the SDK on every call, and
 * ended waits for either callback.
 */
package com.ixleria.sdk

import com.ixleria.sdk.Fixtures.RecordingHandler
import com.ixleria.sdk.Fixtures.activity
import com.ixleria.sdk.Fixtures.formToken
import com.ixleria.sdk.Fixtures.input
import com.ixleria.sdk.Fixtures.pay
import com.ixleria.sdk.Fixtures.pickExpiry
import com.ixleria.sdk.Fixtures.paymentDialog
import com.ixleria.sdk.Fixtures.type
import com.ixleria.sdk.Fixtures.typeCardAndPay
import com.ixleria.sdk.Fixtures.waitFor
import com.ixleria.sdk.exception.LyraMobException.DetailErrorType
import com.ixleria.sdk.exception.LyraMobException.ErrorType
import com.sun.net.httpserver.HttpServer
import android.os.Looper
import android.view.View
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LyraTest {
    private lateinit var server: HttpServer
    /**
     * JUnit builds a new instance per test, so each test starts with an empty handler. The
     * malformed-token test reuses it across its cases and clears error itself.
     */
    private val handler = RecordingHandler()
    private val activity by lazy { activity() }

    @Before fun setUp() { server = Fixtures.startServer() }
    @After fun tearDown() { server.stop(0) }

    private fun process(token: String = formToken()) {
        Fixtures.initialize(activity, server)
        Lyra.process(activity.supportFragmentManager, token, handler)
    }

    /**
     * Fixtures.waitFor gives up after about 10 s, so this returns false rather than hanging when
     * no callback arrives.
     */
    private fun ended() = waitFor { handler.response != null || handler.error != null }

    @Test fun goodCardReachesOnSuccessWithTheAnswer() {
        process()
        assertTrue(waitFor { paymentDialog(activity)?.dialog?.isShowing == true })
        type(input(activity, "pan")!!, "4012000000000016")
        pickExpiry(activity, 12, 2035)
        val payBtn = paymentDialog(activity)!!.payBtn
        // With number and expiry filled but no security code yet, the pay button stays hidden.
        assertEquals(View.GONE, payBtn.visibility)
        type(input(activity, "securityCode")!!, "123")
        pay(activity)
        assertTrue(ended())
        assertNull(handler.error)
        // kr-answer holds the answer as a JSON string inside the response JSON, hence the double
        // parse.
        val answer = JSONObject(JSONObject(handler.response.toString()).getString("kr-answer"))
        assertEquals("PAID", answer.getString("orderStatus"))
        assertEquals("401200XXXXXX0016", answer.getJSONArray("transactions").getJSONObject(0)
            .getJSONObject("transactionDetails").getJSONObject("cardDetails").getString("pan"))
        assertTrue(waitFor { paymentDialog(activity) == null })
    }

    @Test fun refusedCardShowsTheErrorAndTheThirdRefusalEndsThePayment() {
        process()
        // typeCardAndPay makes the first attempt. Each loop pass checks the refusal shown and pays
        // again, so the last pass makes the third attempt.
        typeCardAndPay(activity, "4012000000000024")
        repeat(2) {
            val dialog = paymentDialog(activity)!!
            assertTrue(waitFor { dialog.isErrorStatusMessageVisible() && dialog.getErrorStatusMessage().isNotBlank() })
            assertTrue(dialog.getErrorStatusMessage().contains("(ACQ_001)"))
            assertTrue(dialog.dialog!!.isShowing)
            assertNull(handler.error)
            // The security code is typed again before each new attempt.
            type(input(activity, "securityCode")!!, "123")
            pay(activity)
        }
        assertTrue(ended())
        assertEquals(ErrorType.PAYMENT_REFUSED.errorCode, handler.error!!.errorCode)
        assertTrue(waitFor { paymentDialog(activity) == null })
    }

    @Test fun headerBackButtonCancelsThePayment() {
        process()
        assertTrue(waitFor { paymentDialog(activity)?.view != null })
        paymentDialog(activity)!!.binding.paymentSdkPaymentHeaderInclude.paymentSdkHeaderBackButton.performClick()
        assertTrue(ended())
        assertEquals(ErrorType.PAYMENT_CANCELLED.errorCode, handler.error!!.errorCode)
        assertTrue(waitFor { paymentDialog(activity) == null })
    }

    @Test fun processBeforeInitializeIsRefused() {
        // Lyra is an object shared by every test in the JVM, so vadConfig is cleared by reflection
        // to get an uninitialized SDK whatever ran before.
        Lyra::class.java.getDeclaredField("vadConfig").apply { isAccessible = true }.set(Lyra, null)
        Lyra.process(activity.supportFragmentManager, formToken(), handler)
        // Checked without waiting: the refusal must reach the handler during the process call.
        assertEquals(ErrorType.INITIALIZATION_REQUIRED.errorCode, handler.error!!.errorCode)
    }

    @Test fun malformedTokensGiveInvalidFormToken() {
        val dna = formToken().substring(2)
        // Covers a token too short, one with the wrong prefix, one whose DNA is not Base64, and
        // one with cut-off JSON, each paired with the detail code it must give.
        mapOf(
            "0" to DetailErrorType.FORMTOKEN_MALFORMED, "zz$dna" to DetailErrorType.FORMTOKEN_MALFORMED,
            "01%%%%" to DetailErrorType.DNA_BASE64, formToken("{\"amount\":") to DetailErrorType.INVALID_JSON
        ).forEach { (token, detail) ->
            handler.error = null
            process(token)
            // The token is the assertion message, naming the case that failed.
            assertEquals(token, ErrorType.INVALID_FORMTOKEN.errorCode to detail.detailErrorCode,
                handler.error!!.errorCode to handler.error!!.detailErrorCode)
        }
        // Runs pending main-thread work, so that a dialog shown late would still be found.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(paymentDialog(activity))
    }
}
