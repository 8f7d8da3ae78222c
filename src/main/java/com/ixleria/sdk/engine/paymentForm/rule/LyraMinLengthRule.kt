/*
 * Accepts text whose length is at least minLength, so with minLength 16 a 16-character value
 * passes and a 15-character one fails. copyRule keeps both the limit and the current error
 * message.
 */
package com.ixleria.sdk.engine.paymentForm.rule

import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule

/**
 * Check the minimum length of [text]
 */
class LyraMinLengthRule(val minLength: Int, var errorMsg : String = "Length should be greater than $minLength") :
    BaseRule {
    override fun copyRule(): BaseRule {
        return LyraMinLengthRule(minLength, errorMsg)
    }

    override fun validate(text: String): Boolean {
        return text.length >= minLength
    }

    public override fun getErrorMessage(): String {
        return errorMsg
    }

    override fun setError(msg: String) {
        errorMsg = msg
    }
}
