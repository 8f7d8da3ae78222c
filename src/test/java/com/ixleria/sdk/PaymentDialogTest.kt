/*
 * Checks the payment dialog as Lyra.process first shows it: the header's order, shop name and
 * formatted amount, a visible card number field, no expiry field yet, and a hidden pay button.
 */
package com.ixleria.sdk

import android.view.View
import com.ixleria.sdk.Fixtures.activity
import com.ixleria.sdk.Fixtures.dnaJson
import com.ixleria.sdk.Fixtures.formToken
import com.ixleria.sdk.Fixtures.input
import com.ixleria.sdk.Fixtures.paymentDialog
import com.ixleria.sdk.Fixtures.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentDialogTest {
    @Test fun processShowsCardNumberFieldAndHeaderWithOrderAndAmount() {
        val server = Fixtures.startServer()
        try {
            val activity = activity()
            Fixtures.initialize(activity, server)
            // amount 123456 is counted in hundredths and shown below as 1,234.56 EUR.
            Lyra.process(activity.supportFragmentManager, formToken(dnaJson { put("amount", 123456) }), Fixtures.RecordingHandler())
            assertTrue(waitFor { paymentDialog(activity)?.dialog?.isShowing == true })
            val header = paymentDialog(activity)!!.binding.paymentSdkPaymentHeaderInclude
            assertEquals("Order order-42", header.orderTextView.text.toString())
            assertEquals("Demo shop", header.shopNameView.text.toString())
            assertEquals("1,234.56 EUR", header.currencyTextView.text.toString())
            assertTrue(input(activity, "pan")!!.isShown)
            // No expiry field exists while the card number is still empty.
            assertNull(input(activity, "expiryDate"))
            assertEquals(View.GONE, paymentDialog(activity)!!.payBtn.visibility)
        } finally {
            server.stop(0)
        }
    }
}
