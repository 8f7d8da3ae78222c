/*
 * Validates a card expiry typed as MM/yyyy and accepts it only when it falls in the current month
 * or later. The error text can be replaced through setError, and copyRule carries the current text
 * into each copy.
 */
package com.ixleria.sdk.engine.paymentForm.rule

import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Implementation of BaseRule
 */
class LyraExpirationDateRule (var errorMsg : String = "Expiration date not valid") :
    BaseRule {

    override fun copyRule(): BaseRule {
        return LyraExpirationDateRule(errorMsg)
    }

    override fun validate(text: String): Boolean {
        return isValid(text)
    }

    override fun getErrorMessage(): String {
        return errorMsg
    }

    override fun setError(msg: String) {
        errorMsg = msg
    }

    private fun isValid(input: String): Boolean {
        // Anything but the length of "MM/yyyy" is rejected before parsing, and a month outside
        // 01..12 fails the strict parse.
        if(input.length != 7) return false
        val format = SimpleDateFormat("MM/yyyy")
        format.isLenient = false

        val expDate: Date = try {
            format.parse(input)
        } catch (e: ParseException) {
            return false
        }!!
        val now = getCurrentDate()
        return !expDate.before(now)
    }

    /**
     * Builds the first instant of the current month, because clear() drops the day and time, so a
     * card expiring this month still passes: "05/2030" parses to 1 May 2030, which equals this
     * value throughout May 2030.
     */
    private fun getCurrentDate(): Date {
        val calendar = Calendar.getInstance()
        val now = calendar[Calendar.MONTH]
        val year = calendar[Calendar.YEAR]
        calendar.clear()
        calendar[Calendar.MONTH] = now
        calendar[Calendar.YEAR] = year
        return calendar.time
    }
}
