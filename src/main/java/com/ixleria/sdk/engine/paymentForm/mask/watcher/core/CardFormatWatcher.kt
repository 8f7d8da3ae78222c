package com.ixleria.sdk.engine.paymentForm.mask.watcher.core

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps a card number grouped while it is typed. After each change whose text does not match
 * isValidFormat, or that deleted a group space, the text is replaced by formatEditTextContent and
 * the cursor is put back after the same digits as before. Deleting a group space also deletes the
 * digit before it, so the space does not simply reappear.
 */
abstract class CardFormatWatcher(private val editText: EditText) : TextWatcher {

    private var lengthBeforeChange = 0
    private var lengthAfterChange = 0

    /**
     * Cursor position once the change is applied, e.g. 4 after deleting the space of "1234 5".
     */
    private var cursorPosition = 0

    /**
     * True when the change deleted exactly one character and that character was a space.
     */
    protected var nextDigitIsSpace = false

    /**
     * Returns the formatted text for the changed content.
     * @param previousCursorPosition the cursor position once the change is applied
     */
    abstract fun formatEditTextContent(s: Editable, previousCursorPosition: Int): String

    /**
     * Returns true when the content is already grouped as the format expects.
     */
    abstract fun isValidFormat(content: String): Boolean

    /**
     * Returns true when the last change made the text shorter.
     */
    fun isBackspace(): Boolean {
        return lengthAfterChange < lengthBeforeChange
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        lengthBeforeChange = s.length
        // s still holds the text before the change, so s[start] is the character being removed.
        // Here count 1 with after 0 means a single-character deletion.
        nextDigitIsSpace = count == 1 && after == 0 && s[start] == ' '
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        lengthAfterChange = s.length
        // For example, deleting the space of "1234 5" gives start 4 and count 0, so the cursor is
        // at 4.
        cursorPosition = start + count
    }

    override fun afterTextChanged(s: Editable) {
        val content = s.toString()
        val spaceDeleted = isBackspace() && nextDigitIsSpace
        // Without this early return, the nested call from replace would format again endlessly.
        if (isValidFormat(content) && !spaceDeleted) return

        val formatted = formatEditTextContent(s, cursorPosition)
        // Stops the nested call that replace makes once the text is already formatted.
        if (formatted == content) return

        // Digits before the cursor, less the one removed with a deleted space.
        var digitsBeforeCursor = content.take(cursorPosition).count { it != ' ' }
        // For "1234 5" with the space deleted, 4 digits lie before the cursor, which leaves 3.
        if (spaceDeleted) digitsBeforeCursor--

        // Replacing calls this watcher again, which regroups a text the deletion left unaligned,
        // e.g. "123 5678" becomes "1235 678".
        s.replace(0, s.length, formatted)

        // The text is read again because the nested call may already have regrouped it.
        val text = editText.text.toString()
        var position = 0
        var digits = 0
        // Walks past digitsBeforeCursor digits. For 4 in "1234 5678" it stops at 4, before the
        // space.
        while (position < text.length && digits < digitsBeforeCursor) {
            if (text[position] != ' ') digits++
            position++
        }
        editText.setSelection(position)
    }
}
