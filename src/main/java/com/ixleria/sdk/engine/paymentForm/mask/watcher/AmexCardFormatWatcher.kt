/*
 * Lays out card number input in AMEX groups of 4, 6 and 5 digits. formatEditTextContent strips all
 * whitespace and puts the spaces back. isValidFormat checks whether the text already has that
 * spacing. Backspace handling relies on the base class's isBackspace() and nextDigitIsSpace.
 */
package com.ixleria.sdk.engine.paymentForm.mask.watcher

import android.text.Editable
import android.widget.EditText
import com.ixleria.sdk.engine.paymentForm.mask.watcher.core.CardFormatWatcher

class AmexCardFormatWatcher(editText: EditText) : CardFormatWatcher(editText) {

    override fun formatEditTextContent(s: Editable, previousCursorPosition: Int): String {
        val digits = s.toString().replace("\\s".toRegex(), "")

        val formattedDigits = StringBuilder("")
        for (i in 0 until digits.length) {
            // A space goes before the 5th and 11th digits, so 378282246310005 becomes "3782 822463
            // 10005". Digits past 15 are not cut off and stay in the last group.
            if (i == 4 || i == 10) {
                formattedDigits.append(" ")
            }
            formattedDigits.append(digits[i])
        }

        var str = formattedDigits.toString().trim()

        // Removes the character at previousCursorPosition - 1 from the untrimmed regrouped text,
        // so previousCursorPosition must be at least 1 here.
        if (isBackspace() && nextDigitIsSpace) {
            str = formattedDigits.removeRange(previousCursorPosition - 1, previousCursorPosition).toString()
        }

        return str
    }

    /**
     * Text of up to 4 characters always passes. Longer text needs 4 characters and a space, then
     * either 1 to 6 characters, or 6 characters, a space and at least one more.
     */
    override fun isValidFormat(content: String): Boolean {
        if (content.length <= 4) return true
        return content.matches(VALIDATE_TWO_SPACES) ||
                content.matches(VALIDATE_ONE_SPACE)
    }

    companion object {
        private val VALIDATE_TWO_SPACES: Regex = "^.{4}?\\s.{6}\\s.+\$".toRegex()
        private val VALIDATE_ONE_SPACE: Regex = "^.{4}?\\s.{1,6}\$".toRegex()
    }
}
