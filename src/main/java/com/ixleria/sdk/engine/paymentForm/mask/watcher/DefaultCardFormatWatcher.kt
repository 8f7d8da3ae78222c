/*
 * Lays out card number input in groups of 4 digits for the default mask. formatEditTextContent
 * strips all whitespace and puts the spaces back. isValidFormat checks whether the text already
 * has that spacing. Backspace handling relies on the base class's isBackspace() and
 * nextDigitIsSpace.
 */
package com.ixleria.sdk.engine.paymentForm.mask.watcher

import android.text.Editable
import android.widget.EditText
import com.ixleria.sdk.engine.paymentForm.mask.watcher.core.CardFormatWatcher

class DefaultCardFormatWatcher(editText: EditText) : CardFormatWatcher(editText) {
    override fun formatEditTextContent(s: Editable, previousCursorPosition: Int): String {
        val digits = s.toString().replace("\\s".toRegex(), "")

        val formattedDigits = StringBuilder("")
        for (i in 0..<digits.length) {
            // A space goes before digit indices 4, 8 and 12, so 16 digits make four groups of 4.
            // Later digits join the last group, so 19 digits end in a group of 7.
            if (i in 4..15 && i % 4 == 0) {
                formattedDigits.append(" ")
            }
            formattedDigits.append(digits[i])
        }

        var str = formattedDigits.toString().trim()

        if (isBackspace() && nextDigitIsSpace) {
            str = formattedDigits.removeRange(previousCursorPosition - 1, previousCursorPosition).toString()
        }

        return str
    }

    /**
     * Up to 4 characters always passes. Otherwise the text needs groups of 4 split by one to three
     * spaces. The last group holds 1 to 4 characters, or 1 to 7 once three spaces are present.
     */
    override fun isValidFormat(content: String): Boolean {
        if (content.length <= 4) return true
        return content.matches(VALIDATE_THREE_SPACES) ||
                content.matches(VALIDATE_TWO_SPACES) ||
                content.matches(VALIDATE_ONE_SPACE)
    }

    companion object {
        private val VALIDATE_THREE_SPACES: Regex = "^.{4}?\\s.{4}\\s.{4}\\s.{1,7}\$".toRegex()
        private val VALIDATE_TWO_SPACES: Regex = "^.{4}?\\s.{4}\\s.{1,4}\$".toRegex()
        private val VALIDATE_ONE_SPACE: Regex = "^.{4}?\\s.{1,4}\$".toRegex()
    }
}
