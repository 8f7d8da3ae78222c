/*
 * Tests the sheet shown before the form when the DNA lists saved cards and categories. dna adds
 * two tokens and two categories, and the second category hides the security code. Each test opens
 * the sheet, clicks a button in its token or category grid and waits for the payment dialog to
 * replace it. It then checks the form and, through a recording proxy, what is sent.
 */
package com.ixleria.sdk.form

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ixleria.sdk.Fixtures
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectorTest : FormBase() {
    private val dna = Fixtures.dnaJson {
        put("tokens", JSONObject("""{"cards": [
            {"token": "tok-visa", "brand": "VISA", "fields": {"pan": {"value": "401200XXXXXX0016"}, "expiryDate": {"value": "12/2035"}}},
            {"token": "tok-mc", "brand": "MASTERCARD", "fields": {"pan": {"value": "510500XXXXXX0011"}, "expiryDate": {"value": "11/2034"}}}]}"""))
        put("categories", JSONObject("""{"creditCards": {"param": ["VISA", "MASTERCARD"]},
            "debitCards": {"param": ["CB"], "fields": {"securityCode": {"required": false, "hidden": true, "sensitive": true, "clearOnError": false}}}}"""))
    }

    /**
     * Throws once the sheet is gone, so it is called only while the sheet shows.
     */
    private fun sheet() = activity!!.supportFragmentManager.findFragmentByTag("PaymentSelectorFragment")!!.requireView()
    /**
     * Direct children of a grid in the sheet, in layout order; index 0 is the first token or
     * category.
     */
    private fun children(id: Int) = (sheet().findViewById<ViewGroup>(id)).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
    private fun waitForForm() = assertTrue(Fixtures.waitFor { Fixtures.paymentDialog(activity!!)?.view != null })

    @Test fun savedCardOpensTheTokenFormWhoseReadOnlyValuesAreNotSent() {
        val bodies = mutableListOf<JSONObject>()
        // Every request that passes the proxy is recorded. Pointing OPTION_PAYMENT_API_URL at the
        // proxy sends the SDK's payment calls through it.
        val proxy = Fixtures.recordingProxy(server) { _, body, _ -> bodies += body }
        open(dna, mapOf(Lyra.OPTION_PAYMENT_API_URL to Fixtures.url(proxy)), tag = "PaymentSelectorFragment")
        val tokens = children(R.id.tokenGrid)
        // Each saved card is labelled with four bullets and the last four digits of its masked
        // number, and shows its brand logo.
        assertEquals(listOf("\u2022\u2022\u2022\u2022 0016", "\u2022\u2022\u2022\u2022 0011"), tokens.map { it.findViewById<TextView>(R.id.tokenBtnTxt).text.toString() })
        assertEquals(listOf(R.drawable.payment_sdk_card_visa, R.drawable.payment_sdk_card_mastercard),
            tokens.map { shadowOf(it.findViewById<ImageView>(R.id.brandView).drawable).createdFromResId })
        assertEquals(listOf("Credit card", "Debit card"), children(R.id.categoryGrid).zip(listOf(R.id.payment_sdk_category_credit, R.id.payment_sdk_category_debit))
            .map { (button, id) -> button.findViewById<TextView>(id).text.toString() })

        tokens[0].performClick()
        waitForForm()
        idle(500)
        // The token's masked number and expiry fill the form, grouped like a typed number, and
        // both fields are read-only; the sheet has been removed.
        assertEquals("4012 00XX XXXX 0016", input("pan").text.toString())
        assertEquals("12/2035", input("expiryDate").text.toString())
        assertFalse(input("pan").isEnabled || input("expiryDate").isEnabled)
        assertNull(activity!!.supportFragmentManager.findFragmentByTag("PaymentSelectorFragment"))

        Fixtures.type(input("securityCode"), "123")
        Fixtures.pay(activity!!)
        assertTrue(Fixtures.waitFor { handler.response != null })
        // single() fails unless exactly one request passed the proxy. The token payment sends the
        // token and the typed security code, and leaves out the read-only pan and expiry.
        proxy.stop(0)
        val form = bodies.single().getJSONObject("paymentForm")
        assertEquals("tok-visa" to "123", form.getString("paymentMethodToken") to form.getString("securityCode"))
        assertFalse(form.has("pan") || form.has("expiryDate"))
    }

    @Test fun categoryOpensTheCardFormLimitedToItsCards() {
        open(dna, tag = "PaymentSelectorFragment")
        // Position 1 is debitCards, whose only brand is CB. The number field therefore shows a
        // single logo, and because the security code is hidden, no security code input is created.
        children(R.id.categoryGrid)[1].performClick()
        waitForForm()
        val logos = view(R.id.payment_sdk_field_pan_logos_layout) as ViewGroup
        assertEquals(listOf("CB"), (0 until logos.childCount).map { logos.getChildAt(it).contentDescription.toString() })
        typePan("4977123456789016")
        assertTrue(Fixtures.input(activity!!, "expiryDate") != null)
        assertNull(Fixtures.input(activity!!, "securityCode"))

        // Recreated while the sheet shows (as by a rotation): a category or a saved card still pays.
        for (choice in listOf(R.id.categoryGrid, R.id.tokenGrid)) {
            val controller = Robolectric.buildActivity(ThemedActivity::class.java).setup()
            open(dna, into = controller.get(), tag = "PaymentSelectorFragment")
            activity = controller.recreate().get()
            idle()
            // Cleared so that the wait below sees this round's answer and not the previous one.
            handler.response = null
            children(choice)[0].performClick()
            waitForForm()
            if (choice == R.id.categoryGrid) Fixtures.typeCardAndPay(activity!!, "4012000000000016")
            else Fixtures.type(input("securityCode"), "123").also { Fixtures.pay(activity!!) }
            assertTrue(Fixtures.waitFor { handler.response != null })
            assertNull(handler.error)
        }

        // A category that the sheet cannot show closes it, and the handler learns of it.
        val other = Fixtures.activity()
        Fixtures.initialize(other, server)
        Lyra.process(other.supportFragmentManager, Fixtures.formToken(Fixtures.dnaJson { put("categories", JSONObject("""{"giftCards": {}}""")) }), handler)
        assertTrue(Fixtures.waitFor { handler.error != null })
        assertEquals("MOB_009", handler.error!!.errorCode)
    }
}
