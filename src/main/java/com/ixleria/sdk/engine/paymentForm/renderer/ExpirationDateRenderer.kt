package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.text.InputType
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.event.NextFocusEvent
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractTextRenderer
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.view.ExpirationDateKeyboardFragment
import org.greenrobot.eventbus.EventBus

/**
 * Expiry date field, holding "MM/yyyy". It takes no typing: focusing or tapping it opens
 * ExpirationDateKeyboardFragment, whose month and year grids write the two parts through setMonth
 * and setYear.
 */
internal class ExpirationDateRenderer(
    context: Context,
    binder: Binder,
    field: Field,
    private val fragmentManager: FragmentManager
) : AbstractTextRenderer(context, binder, field) {

    /**
     * True while the month/year keyboard is open.
     */
    var isShown: Boolean = false

    private var keyboardFragment: ExpirationDateKeyboardFragment? = null

    /**
     * The text of the field, e.g. "05/2027", "05/" after a month alone, or "".
     */
    val value: String
        get() = inputView.text.toString()

    /**
     * True once both a month and a year are set.
     */
    val isCompleted: Boolean
        get() = month.isNotBlank() && year.isNotBlank()

    /**
     * "05/" gives the month "05" and the year "". Text without '/' gives "" for both.
     */
    private val month: String
        get() = if (value.contains('/')) value.substringBefore('/') else ""

    private val year: String
        get() = if (value.contains('/')) value.substringAfter('/') else ""

    init {
        // Takes 0.25 of the row it shares with the security code; alone it sits before a 0.75 gap.
        view.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f)

        setId()

        // No editor type, so the system keyboard never opens over the month/year keyboard.
        inputView.inputType = InputType.TYPE_NULL
    }

    /**
     * Sets the month, 1 to 12, keeping the year.
     */
    fun setMonth(month: Int) {
        // 5 becomes "05". With no year set, the text ends in '/'.
        inputView.setText(String.format("%02d", month) + "/" + year)
    }

    /**
     * Sets the four-digit year, keeping the month.
     */
    fun setYear(year: Int) {
        // With no month set, this gives "/2027". The month reads as "" then, so isCompleted stays
        // false.
        inputView.setText("$month/$year")
    }

    /**
     * Moves the focus on to the field after this one.
     */
    fun focusNextView() {
        EventBus.getDefault().post(NextFocusEvent(this))
    }

    /**
     * Closes the keyboard after a touch outside it, and shows the error of an invalid date.
     */
    fun closeWhenClickOutside() {
        // Resets isShown so the next touch or focus can open the keyboard again.
        keyboardFragment?.dismiss()
        keyboardFragment = null
        isShown = false
        // The error shows only once the keyboard is closed, not while a date is half chosen.
        updateErrorStatus()
    }

    /**
     * A tap that also gives focus calls both hooks. The isShown check in openKeyboard keeps it to
     * one keyboard.
     */
    override fun afterTouchListenerCalled() {
        openKeyboard()
    }

    override fun afterFocusChangeListenerCalled(hasFocus: Boolean) {
        if (hasFocus) openKeyboard()
    }

    private fun openKeyboard() {
        // A read-only field never opens the keyboard.
        if (!isShown && !isReadOnly) {
            keyboardFragment = ExpirationDateKeyboardFragment().also {
                it.customContext = view.context
                it.renderer = this
                it.show(fragmentManager, ExpirationDateKeyboardFragment.TAG)
            }
            // Set right after show, so a focus change arriving in the same tap does not open a
            // second keyboard.
            isShown = true
        }
    }
}
