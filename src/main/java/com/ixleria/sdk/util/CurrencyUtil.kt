package com.ixleria.sdk.util

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

object CurrencyUtil {
    // ISO 4217's most common number of minor-unit digits, used when the currency is not known
    private const val UNKNOWN_CURRENCY_FRACTION_DIGITS = 2

    /**
     * Formats an amount given in minor units with the fraction digits of its currency, e.g. 1050 EUR
     * gives "10.50" in English and "10,50" in French, and 1050 JPY gives "1,050". The currency is an
     * ISO 4217 alphabetic ("EUR") or numeric ("978") code. Only the number is returned.
     */
    fun formatCurrencyAmount(amount: Long, currencyNumericCode: String, locale: Locale): String {
        val fractionDigits = findCurrency(currencyNumericCode)?.defaultFractionDigits
            ?.takeIf { it >= 0 } ?: UNKNOWN_CURRENCY_FRACTION_DIGITS
        val format = NumberFormat.getNumberInstance(locale)
        format.minimumFractionDigits = fractionDigits
        format.maximumFractionDigits = fractionDigits
        // BigDecimal keeps the value exact: 1050 with 2 digits gives 10.50.
        return format.format(BigDecimal.valueOf(amount).movePointLeft(fractionDigits))
    }

    private fun findCurrency(code: String): Currency? {
        // An all-digit code is numeric, so "978" finds EUR and "036" finds 36.
        val numericCode = code.toIntOrNull()
        return if (numericCode != null) {
            Currency.getAvailableCurrencies().firstOrNull { it.numericCode == numericCode }
        } else {
            try {
                // Upper-cased so "eur" is accepted; an unknown code gives null and 2 digits.
                Currency.getInstance(code.uppercase(Locale.ROOT))
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
