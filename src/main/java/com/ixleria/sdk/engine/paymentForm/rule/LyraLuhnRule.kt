/*
 * Checks a card number with the Luhn checksum after removing spaces. The error message can be
 * replaced through setError, and copyRule carries it into each copy.
 */
package com.ixleria.sdk.engine.paymentForm.rule

import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule

/**
 * Implementation of BaseRule
 */
class LyraLuhnRule(var errorMsg : String = "Luhn incorrect!") : BaseRule {

    override fun copyRule(): BaseRule {
        return LyraLuhnRule(errorMsg)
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

    private fun isValid(number: String): Boolean{
        return (checksum(number.replace(" ", "")) % 10 == 0)
    }

    private fun checksum(cardNumber: String): Int {
        return addends(cardNumber).sum()
    }

    private fun addends(cardNumber: String): List<Int>{
        return digits(cardNumber).mapIndexed {i,value ->
            return@mapIndexed if((cardNumber.length - i + 1) % 2 != 0){
                if (value >= 5) (value*2 - 9) else value*2}
            else value
        }
    }

    private fun digits(cardNumber: String): List<Int>{
        return cardNumber.map { Character.getNumericValue(it) }
    }
}
