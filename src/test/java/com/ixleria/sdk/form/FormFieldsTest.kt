/*
 * Drives the card payment form in Robolectric through FormBase. Each test opens the dialog on a
 * form token, types or picks values with Fixtures, and runs the main looper with idle so that
 * delayed validation and focus changes take effect. It then reads inputs, errors, spinners and the
 * generator's data. The private helpers find the expiry keyboard fragment, find spinners by their
 * generated resource id and collect the texts of a view tree. Order matters: the expiry keyboard
 * only exists after typePan, and field errors are read after leave has moved focus away.
 */
package com.ixleria.sdk.form

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import cards.pay.paycardsrecognizer.sdk.Card
import com.ixleria.sdk.Fixtures
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.event.ProcessPaymentEvent
import com.ixleria.sdk.model.dna.Item
import com.ixleria.sdk.model.enum_.ProcessPaymentStatus
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class FormFieldsTest : FormBase() {
    /**
     * Years in the expiry keyboard and in the expected dates are derived from the current year, so
     * the tests do not go stale.
     */
    private val thisYear = Calendar.getInstance().get(Calendar.YEAR)
    /**
     * Null when the expiry keyboard is not shown; the nullable cast keeps that null instead of
     * throwing.
     */
    private fun keyboard() = activity!!.supportFragmentManager.findFragmentByTag("ExpirationDateKeyboardFragment") as DialogFragment?
    private fun tapOutsideKeyboard() = keyboard()!!.requireDialog().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
    /**
     * The id is resolved at run time from "payment_sdk_field_" plus the field name, e.g.
     * "installmentNumber" gives payment_sdk_field_installmentNumber.
     */
    private fun spinner(name: String) = view(activity!!.resources.getIdentifier("payment_sdk_field_$name", "id", activity!!.packageName)) as Spinner
    /**
     * Starts at position 1, skipping the spinner's first item, and returns each Item's value.
     * Selection positions in the tests still count that skipped item, so setSelection(2) picks the
     * second label.
     */
    private fun labels(s: Spinner) = (1 until s.count).map { (s.getItemAtPosition(it) as Item).value }
    /**
     * Collects texts depth first: a TextView (or any subclass) gives its own text, a ViewGroup
     * gives the texts of all its children in order, and any other view gives nothing.
     */
    private fun texts(v: View): List<String> = (v as? TextView)?.let { listOf(it.text.toString()) }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()
    /**
     * Opens the security code help by clicking its button, then reads every text of the most
     * recent popup window, which is where the help appears.
     */
    private fun helpTexts(): List<String> {
        view(R.id.payment_sdk_cvv_help_button).performClick()
        return texts(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)
    }
    /**
     * Moves focus from the field to the root layout and runs the looper, so validation on focus
     * loss has happened before the caller reads the text or the error.
     */
    private fun leave(name: String) { input(name).clearFocus(); dialog().rootPaymentLayout.requestFocus(); idle() }

    /**
     * Typing a full number is enough to bring up the keyboard. Its year grid offers 31 years, from
     * the current one to thirty years on. Picking a month and year writes MM/YYYY, closes the
     * keyboard and moves focus to the security code.
     */
    @Test fun expiryKeyboardFillsMonthAndYear() {
        open()
        typePan("4012000000000123")
        val years = keyboard()!!.requireView().findViewById<GridView>(R.id.expirationYearGridView).adapter
        assertEquals((thisYear..thisYear + 30).map { it.toString() }, (0 until years.count).map { years.getItem(it) })
        Fixtures.pickExpiry(activity!!, 3, thisYear + 1)
        idle()
        assertEquals("03/${thisYear + 1}", input("expiryDate").text.toString())
        assertNull(keyboard())
        assertTrue(input("securityCode").hasFocus())
    }

    @Test fun pastExpiryIsRefused() {
        // Scanning is enabled through the option; the scan button is clicked once the number field
        // has focus.
        open(options = mapOf(Lyra.OPTION_SCAN_ENABLED to true))
        input("pan").requestFocus(); idle()
        view(R.id.payment_sdk_scan_linearlayout).performClick()
        // Answers the scan activity that the form started with a card whose expiry has a two-digit
        // year. The form shows it with four digits, as "01/2020", which lies in the past.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("RESULT_PAYCARDS_CARD", Card("4012000000000123", "01/20", null)))
        idle(500)
        assertEquals("01/2020", input("expiryDate").text.toString())
        tapOutsideKeyboard()
        assertEquals(activity!!.getString(R.string.payment_sdk_invalid_field_error), error("expiryDate"))
        Fixtures.type(input("securityCode"), "123")
        idle(1500)
        // Even with a security code typed, the refused expiry keeps the pay button hidden.
        assertEquals(View.GONE, dialog().payBtn.visibility)
    }

    @Test fun securityCodeHasThreeDigitsOrFourForAmexWithItsHelp() {
        open()
        val invalid = activity!!.getString(R.string.payment_sdk_invalid_cvv_error)
        typePan("4012000000000123")
        tapOutsideKeyboard()
        // Four digits on a three-digit card: only the first three are kept, so "1234" becomes
        // "123" with no error.
        Fixtures.type(input("securityCode"), "1234")
        leave("securityCode")
        assertEquals("123", input("securityCode").text.toString())
        assertNull(error("securityCode"))
        assertTrue(activity!!.getString(R.string.payment_sdk_cvv_help_text) in helpTexts())

        // The number is cleared before the next one is typed so that the brand can change. The
        // longer idle gives the new brand time to settle before the security code rules are
        // checked.
        input("pan").setText("")
        typePan("378282246310005")
        idle(5000)
        tapOutsideKeyboard()
        // "123" is one digit short for this brand and shows the CVV error on leaving. Typing "4"
        // appends to the existing text, giving "1234", which clears the error.
        Fixtures.type(input("securityCode"), "123")
        leave("securityCode")
        assertEquals(invalid, error("securityCode"))
        Fixtures.type(input("securityCode"), "4")
        leave("securityCode")
        assertEquals("1234", input("securityCode").text.toString())
        assertNull(error("securityCode"))
        assertTrue(activity!!.getString(R.string.payment_sdk_cvv_amex_help_text) in helpTexts())
    }

    @Test fun extraFieldsAreFilledBeforeThePayButtonShows() {
        // Shared attributes of three required, visible fields; doRegister is optional and starts
        // with the value "false".
        val field = """"required": true, "hidden": false, "sensitive": false, "clearOnError": false"""
        open(dnaWith("""{"cardHolderName": {$field}, "cardHolderMail": {$field, "validators": ["MAIL"]},
            "identityDocumentType": {$field, "values": {"CC": "Citizenship card", "PP": "Passport"}},
            "doRegister": {"required": false, "hidden": false, "sensitive": false, "clearOnError": false, "value": "false"}}"""))
        typePan("4012000000000123")
        Fixtures.pickExpiry(activity!!, 12, thisYear + 1)
        Fixtures.type(input("securityCode"), "123")
        idle(1500)
        // Card data alone is not enough here: the pay button stays hidden until the required extra
        // fields are valid.
        assertEquals(View.GONE, dialog().payBtn.visibility)

        Fixtures.type(input("cardHolderName"), "JOHN DOE")
        Fixtures.type(input("cardHolderMail"), "john@")
        leave("cardHolderMail")
        assertEquals(activity!!.getString(R.string.payment_sdk_invalid_field_error), error("cardHolderMail"))
        Fixtures.type(input("cardHolderMail"), "example.com")
        val documents = spinner("identityDocumentType")
        assertEquals(listOf("Citizenship card", "Passport"), labels(documents))
        // Position 2 is "Passport" because position 0 holds no label; the data later holds its key
        // "PP".
        documents.setSelection(2)
        val highlight = activity!!.getColor(R.color.payment_sdk_listrenderer_selected_item)
        // The selected row's drop-down view carries the highlight colour. Asking for row 1 with
        // that same view as convertView checks that a reused row loses the highlight.
        val row = documents.adapter.getDropDownView(2, null, documents)
        assertEquals(highlight, (row.background as ColorDrawable).color)
        assertNotEquals(highlight, (documents.adapter.getDropDownView(1, row, documents).background as? ColorDrawable)?.color)
        val register = view(R.id.payment_sdk_field_doRegister) as Switch
        // The switch is not one of paymentFormLayout's direct rows, yet it is shown.
        assertFalse(register.parent.parent === dialog().paymentFormLayout)
        assertTrue(register.isShown)
        // Turning the switch on sets doRegister to "true". With every required field valid, the
        // pay button then shows.
        register.performClick()
        idle(500)
        assertEquals(View.VISIBLE, dialog().payBtn.visibility)
        val data = generator().data
        assertEquals(listOf("JOHN DOE", "john@example.com", "PP", "true"),
            listOf("cardHolderName", "cardHolderMail", "identityDocumentType", "doRegister").map { data.getString(it) })
    }

    @Test fun installmentsFollowTheBinAndTheDelayFollowsTheInstallments() {
        // The DYNAMIC value makes the offered choices depend on the card's BIN.
        val dynamic = """"required": false, "hidden": false, "sensitive": false, "clearOnError": false, "values": {"DYNAMIC": "DYNAMIC"}"""
        open(dnaWith("""{"installmentNumber": {$dynamic}, "firstInstallmentDelay": {$dynamic}}"""))
        typePan("4012000000000123")
        val installments = spinner("installmentNumber")
        val delay = spinner("firstInstallmentDelay")
        // For this number the spinner offers a single payment and 1 to 6 installments. The delay
        // offers keys "0" to "3" and stays disabled while no installments are chosen.
        assertEquals(listOf("Single payment") + (1..6).map { if (it == 1) "1 installment" else "$it installments" }, labels(installments))
        assertEquals(listOf("0", "1", "2", "3"), (1 until delay.count).map { (delay.getItemAtPosition(it) as Item).key })
        assertFalse(delay.isEnabled)

        // Worked selection: position 4 is the fourth label, "3 installments", so installmentNumber
        // is "3", and delay position 3 is key "2". Choosing position 1, "Single payment", sends
        // "-1", disables the delay and resets it to "0".
        installments.setSelection(4); idle()
        assertTrue(delay.isEnabled)
        delay.setSelection(3); idle()
        assertEquals("3" to "2", generator().data.let { it.getString("installmentNumber") to it.getString("firstInstallmentDelay") })

        installments.setSelection(1); idle()
        assertFalse(delay.isEnabled)
        assertEquals("-1" to "0", generator().data.let { it.getString("installmentNumber") to it.getString("firstInstallmentDelay") })

        input("pan").setText("")
        // A number with no installment options leaves only the single payment and disables the
        // spinner.
        typePan("5555555555554444")
        assertEquals(listOf("Single payment"), labels(spinner("installmentNumber")))
        assertFalse(spinner("installmentNumber").isEnabled)

        // Required: the form opens before the BIN is known, then offers its installments to choose.
        open(dnaWith("""{"installmentNumber": {${dynamic.replaceFirst("false", "true")}}}"""))
        typePan("4012000000000016")
        Fixtures.pickExpiry(activity!!, 12, thisYear + 1)
        Fixtures.type(input("securityCode"), "123")
        // The first "false" in dynamic is the required flag, so replaceFirst makes installments
        // required; the spinner is enabled once the BIN is known.
        assertTrue(spinner("installmentNumber").isEnabled)
        spinner("installmentNumber").setSelection(4); idle()
        Fixtures.pay(activity!!)
        assertTrue(Fixtures.waitFor { handler.response != null })
        // The chosen installments reach the server: the answer's first transaction carries
        // installmentNumber "3" in its card details.
        assertEquals("3", JSONObject(JSONObject(handler.response.toString()).getString("kr-answer")).getJSONArray("transactions")
            .getJSONObject(0).getJSONObject("transactionDetails").getJSONObject("cardDetails").getString("installmentNumber"))
    }

    @Test fun recreationKeepsValuesErrorAndFocus() {
        // Built through a controller with ThemedActivity so that recreate() can rebuild the
        // activity with the SDK theme, as a configuration change would.
        val controller = Robolectric.buildActivity(ThemedActivity::class.java).setup()
        open(into = controller.get())
        typePan("4012000000000123")
        Fixtures.pickExpiry(activity!!, 12, thisYear + 1)
        Fixtures.type(input("securityCode"), "12")
        // Moving focus off a two-digit security code leaves that field invalid and puts focus on
        // the expiry field, whose keyboard opens; both states must survive recreation.
        input("expiryDate").requestFocus(); idle()

        // recreate() returns a new activity instance, so activity is reassigned for the helpers
        // that read it.
        activity = controller.recreate().get()
        idle()
        // The number comes back grouped in fours.
        assertEquals("4012 0000 0000 0123", input("pan").text.toString())
        assertEquals("12/${thisYear + 1}", input("expiryDate").text.toString())
        assertEquals("12", input("securityCode").text.toString())
        assertEquals(activity!!.getString(R.string.payment_sdk_invalid_cvv_error), error("securityCode"))
        assertTrue(input("expiryDate").hasFocus())
        val months = keyboard()!!.requireView().findViewById<GridView>(R.id.expirationMonthGridView)
        // Month cells are zero-based: index 10 is month 11, and clicking it rewrites only the
        // month.
        months.adapter.getView(10, null, months).performClick()
        assertEquals("11/${thisYear + 1}", input("expiryDate").text.toString())

        // Recreated while a payment is sent: the loading panel shows again.
        EventBus.getDefault().post(ProcessPaymentEvent(ProcessPaymentStatus.START))
        idle()
        activity = controller.recreate().get()
        idle()
        assertEquals(View.VISIBLE, dialog().binding.loadingPanel.visibility)
        assertTrue("Payment of order order-42 (10.50 EUR) in progress…" in texts(dialog().binding.loadingPanel))
    }
}
