/*
 * Tests three ways card data enters the form from outside it: the test-card popup, the card
 * scanner's activity result, and a contactless read over NFC. The NFC test shadows IsoDep with
 * ContactlessCard, which answers the reader's commands with fixed responses carrying the number
 * and expiry checked afterwards in the form. Each test opens the form through FormBase, sometimes
 * a second time with a changed DNA or options, and checks the filled fields.
 */
package com.ixleria.sdk.form

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import cards.pay.paycardsrecognizer.sdk.Card
import com.ixleria.sdk.Fixtures
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class FillFromOutsideTest : FormBase() {
    /**
     * A cardHolderName field with all four flags, so the scanned holder name has a field to go
     * into.
     */
    private val holder = """{"cardHolderName": {"required": true, "hidden": false, "sensitive": false, "clearOnError": false}}"""

    @Test fun testCardButtonFillsTheFormInTestModeOnly() {
        open()
        dialog().requireView().findViewById<View>(R.id.floatingActionButton).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        val brands = popup.findViewById<ViewGroup>(R.id.brandLayout).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
        // Brands appear in this order, so brands[0] below is VISA.
        assertEquals(listOf("VISA", "CB", "MASTERCARD", "AMEX"), brands.map { it.findViewById<TextView>(R.id.testCardBrandName).text.toString() })
        brands[0].findViewById<ImageButton>(R.id.testCardLogo).performClick()
        val cards = popup.findViewById<LinearLayout>(R.id.cardLayout)
        assertEquals(4, cards.childCount)
        cards.getChildAt(0).performClick()
        idle(500)
        assertEquals("4012 0000 0000 0016", input("pan").text.toString())
        assertEquals("12/2035", input("expiryDate").text.toString())
        assertEquals("123", input("securityCode").text.toString())
        // With number, expiry and code all filled, the pay button shows.
        assertEquals(View.VISIBLE, dialog().payBtn.visibility)

        open(Fixtures.dnaJson { put("mode", "PRODUCTION") })
        assertNull(dialog().requireView().findViewById<View>(R.id.floatingActionButton))
    }

    @Test fun scanResultFillsNumberExpiryAndHolder() {
        open()
        input("pan").requestFocus(); idle()
        // Without the scan option, focusing the number shows no scan entry.
        assertFalse(view(R.id.payment_sdk_scan_linearlayout).isShown)

        open(dnaWith(holder), mapOf(Lyra.OPTION_SCAN_ENABLED to true))
        input("pan").requestFocus(); idle()
        val scan = view(R.id.payment_sdk_scan_linearlayout)
        assertTrue(scan.isShown)
        scan.performClick()
        // Clicking scan starts an activity for result, and the test answers it directly with a
        // recognized card.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra("RESULT_PAYCARDS_CARD", Card("4012000000000123", "11/29", "JOHN DOE")))
        idle(500)
        assertEquals("4012 0000 0000 0123", input("pan").text.toString())
        assertEquals("11/2029", input("expiryDate").text.toString())
        assertEquals("JOHN DOE", input("cardHolderName").text.toString())
        // After the fill, focus moves on to the security code, which the scan does not provide.
        assertTrue(input("securityCode").hasFocus())
    }

    /**
     * ContactlessCard shadows IsoDep for this test, so every transceive call reaches it.
     */
    @Test @Config(shadows = [ContactlessCard::class])
    fun nfcReadFillsNumberAndExpiry() {
        // Hardware, feature flag and adapter are set so that NFC is present but switched off.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()))
        adapter.setEnabled(false)
        open(options = mapOf(Lyra.OPTION_NFC_ENABLED to true))
        input("pan").requestFocus(); idle()
        view(R.id.payment_sdk_nfc_linearlayout).performClick(); idle()
        val text = dialog().binding.nfcLayout.nfclayouttext
        // With NFC off, the layout asks the user to turn it on.
        assertEquals(activity!!.getString(R.string.payment_sdk_contactless_scanner_please_activate), text.text.toString())

        adapter.setEnabled(true)
        // After the enable and this state-change broadcast, the form changes its text and enters
        // reader mode.
        activity!!.sendBroadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON))
        idle()
        assertEquals(activity!!.getString(R.string.payment_sdk_contactless_scanner), text.text.toString())
        assertTrue(adapter.isInReaderMode)

        // A mock tag that offers ISO-DEP; the form's reader then exchanges commands with
        // ContactlessCard.
        adapter.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3 /* ISO-DEP */), arrayOf(Bundle()), 0))
        // Polled rather than idled once, because the fill arrives some time after the tag is
        // dispatched.
        assertTrue(Fixtures.waitFor { input("pan").text.isNotEmpty() })
        idle(500)
        assertEquals("4012 0000 0000 0123", input("pan").text.toString())
        assertEquals("12/2029", input("expiryDate").text.toString())
        assertEquals(View.GONE, dialog().binding.nfcLayout.nfcLinearLayout.visibility)
    }
}

/** A contactless Visa card behind Robolectric's IsoDep shadow: it answers the EMV reader's APDUs. */
@Implements(IsoDep::class)
class ContactlessCard : ShadowIsoDep() {
    /**
     * Formats the command as uppercase hex and answers by prefix: the directory select, the select
     * of aid, and the command starting 80A8, whose answer holds the number and expiry the test
     * expects. Each matched answer ends with 9000, and any other command gets 6A82.
     */
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray {
        val command = data.joinToString("") { "%02X".format(it) }
        val aid = "A0000000031010"
        return hex(when {
            command.startsWith("00A404000E" + ascii("2PAY.SYS.DDF01")) -> tlv("6F", tlv("84", ascii("2PAY.SYS.DDF01")),
                tlv("A5", tlv("BF0C", tlv("61", tlv("4F", aid), tlv("50", ascii("VISA")), tlv("87", "01"))))) + "9000"
            command.startsWith("00A4040007$aid") -> tlv("6F", tlv("84", aid), tlv("A5", tlv("50", ascii("VISA")))) + "9000"
            command.startsWith("80A8") -> tlv("77", tlv("82", "0000"), tlv("57", "4012000000000123D29122011234567800")) + "9000"
            else -> "6A82"
        })
    }

    /**
     * Each byte of s becomes two uppercase hex digits, so a four-character name gives eight.
     */
    private fun ascii(s: String) = s.toByteArray().joinToString("") { "%02X".format(it) }
    /**
     * Wraps the joined hex values in the tag and a one-byte length counted in bytes, so tlv("87",
     * "01") gives 870101.
     */
    private fun tlv(tag: String, vararg values: String) = values.joinToString("").let { tag + "%02X".format(it.length / 2) + it }
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
