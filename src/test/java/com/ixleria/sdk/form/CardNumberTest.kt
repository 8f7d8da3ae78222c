/*
 * Tests the card number field of the payment form opened through FormBase. It covers the grouping
 * and editing of digits, brand logos, the brand sent in the generator data, the choice of brand
 * for co-badged cards, brand lookup from a BIN range file, and the invalid-number error. One test
 * writes BINRangeFile.json into the app's files directory and deletes it again at the end.
 */
package com.ixleria.sdk.form

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import com.ixleria.sdk.Fixtures
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.detector.BinRangeFileBrandDetector
import com.ixleria.sdk.engine.paymentForm.renderer.BrandSelectorAdapter
import com.ixleria.sdk.model.Brand
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CardNumberTest : FormBase() {
    /**
     * Maps each logo's content description to its alpha: the detected brand shows at 1 and the
     * others at 0.3.
     */
    private fun logos() = (view(R.id.payment_sdk_field_pan_logos_layout) as ViewGroup).let { l ->
        (0 until l.childCount).associate { l.getChildAt(it).contentDescription.toString() to l.getChildAt(it).alpha }
    }

    @Test fun typingGroupsTheNumberAndShowsItsBrand() {
        open()
        typePan("4012000000000123")
        val pan = input("pan")
        assertEquals("4012 0000 0000 0123", pan.text.toString())
        assertEquals(mapOf("VISA" to 1f, "CB" to 0.3f, "MASTERCARD" to 0.3f, "AMEX" to 0.3f), logos())
        assertEquals("VISA", pan.tag)
        assertEquals("VISA", generator().data.getString("brand"))

        // The cursor sits just after the first space. Deleting that space removes the digit before
        // it, 2, and the rest regroups, so 4012 0000 0000 0123 becomes 4010 0000 0000 123.
        pan.setSelection(5)
        pan.text.delete(4, 5)
        assertEquals("4010 0000 0000 123", pan.text.toString())

        pan.setText("")
        typePan("378282246310005")
        assertEquals("3782 822463 10005", pan.text.toString())
        assertEquals(1f, logos()["AMEX"])
        // The logo switches right away, but the tag reads AMEX only after five more seconds of
        // looper time.
        idle(5000)
        assertEquals("AMEX", pan.tag)
    }

    @Test fun coBadgedNumberOffersTheBrandChoiceAndPaysWithTheChosenBrand() {
        val a = open()
        typePan("4977123456789016")
        val spinner = view(R.id.payment_sdk_brandSpinner) as Spinner
        assertEquals(View.VISIBLE, spinner.visibility)
        // The spinner lists CB before VISA, and CB is the brand sent until the user picks another.
        assertEquals(listOf("CB", "VISA"), (spinner.adapter as BrandSelectorAdapter).brands.map { it.brandName })
        assertEquals("CB", generator().data.getString("brand"))
        assertTrue(view(R.id.payment_sdk_pan_help_button).isShown)

        // the user taps outside the open expiry keyboard, then picks VISA
        (a.supportFragmentManager.findFragmentByTag("ExpirationDateKeyboardFragment") as DialogFragment).requireDialog()
            .onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        spinner.setSelection(1)
        idle(500)
        assertEquals("VISA", generator().data.getString("brand"))
        Fixtures.pickExpiry(a, 12, 2035)
        Fixtures.type(input("securityCode"), "123")
        Fixtures.pay(a)
        assertTrue(Fixtures.waitFor { handler.response != null })
        // The raw response must report VISA as the brand actually used.
        assertTrue(handler.response.toString().contains("""\"effectiveBrand\":\"VISA\""""))

        // With brandPriority naming VISA, the same number gets no choice and VISA is picked.
        open(Fixtures.dnaJson { put("brandPriority", org.json.JSONArray(listOf("VISA"))) })
        typePan("4977123456789016")
        assertEquals(View.GONE, view(R.id.payment_sdk_brandSpinner).visibility)
        assertEquals("VISA", generator().data.getString("brand"))
    }

    @Test fun brandComesFromTheDownloadedBinFileAndFromTestCardsInTestMode() {
        // A BIN file whose single range maps every number starting with 4 to type 1, MASTERCARD.
        RuntimeEnvironment.getApplication().openFileOutput("BINRangeFile.json", Context.MODE_PRIVATE).use {
            it.write("""{"values": {"1": "MASTERCARD"}, "ranges": {"4": {"t": 1}}}""".toByteArray())
        }
        open()
        typePan("4012000000000123")
        // The file's range overrides the brand this number gets in the other test.
        assertEquals("MASTERCARD", generator().data.getString("brand"))
        input("pan").setText("")
        typePan("4012000000000016")
        // This known test number still gets VISA with the same file in place.
        assertEquals("VISA", generator().data.getString("brand"))

        // The longest prefix with a type code wins, whether "t" comes before or after the digits.
        for (ranges in listOf("""{"4": {"t": 1, "9": {"7": {"0": {"t": 2}}}}}""", """{"4": {"9": {"7": {"0": {"t": 2}}}, "t": 1}}""")) {
            RuntimeEnvironment.getApplication().openFileOutput("BINRangeFile.json", Context.MODE_PRIVATE).use {
                it.write("""{"values": {"1": "VISA", "2": "MASTERCARD"}, "ranges": $ranges}""".toByteArray())
            }
            val detector = BinRangeFileBrandDetector(RuntimeEnvironment.getApplication(), listOf(Brand("VISA"), Brand("MASTERCARD")))
            // 4970... follows 4, 9, 7, 0 down to type 2, while 4971... stops at 4 and takes type
            // 1.
            assertEquals(listOf("MASTERCARD", "VISA"), listOf("4970100000000003", "4971000000000002").map { detector.detect(it).single().brandName })
        }
        // Removed so that later tests detect brands without this file.
        RuntimeEnvironment.getApplication().deleteFile("BINRangeFile.json")
    }

    @Test fun numbersBreakingLuhnOrLengthShowTheError() {
        open()
        val pan = input("pan")
        val invalid = activity!!.getString(R.string.payment_sdk_invalid_pan_error)
        typePan("4012000000000124")
        // Sixteen digits with a bad check digit show the error while typing, and no expiry field
        // appears.
        assertEquals(invalid, error("pan"))
        assertNull(Fixtures.input(activity!!, "expiryDate"))

        pan.setText("")
        typePan("40120000001")
        // A number that is too short shows the error only once focus leaves the field.
        dialog().rootPaymentLayout.requestFocus()
        assertEquals(invalid, error("pan"))

        pan.setText("")
        typePan("40120000000001234567")
        assertEquals(19, pan.text.count { it.isDigit() })

        // Once the brand is known, its own length rules replace the default ones.
        open(Fixtures.dnaJson { getJSONObject("cards").put("VISA", JSONObject("""{"copyFrom": "cards.DEFAULT", "fields": {"pan": {"minLength": 16}}}""")) })
        typePan("4222222222222")
        // Lets the brand be detected before focus leaves the field, so VISA's minLength 16 applies
        // to these 13 digits.
        idle(5000)
        dialog().rootPaymentLayout.requestFocus()
        assertEquals(invalid, error("pan"))
    }
}
