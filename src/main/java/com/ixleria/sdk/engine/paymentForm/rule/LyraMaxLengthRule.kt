/*
 * Accepts text whose length is at most maxLength, so with maxLength 19 a 19-character value passes
 * and a 20-character one fails. copyRule keeps both the limit and the current error message.
 */
package com.ixleria.sdk.engine.paymentForm.rule

import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule

/**
 * Check the maximum length of [text]
 */
class LyraMaxLengthRule(val maxLength: Int, var errorMsg : String = "Length should be less than or equal to $maxLength") :
    BaseRule {
    override fun copyRule(): BaseRule {
        return LyraMaxLengthRule(maxLength, errorMsg)
    }

    override fun validate(text : String) : Boolean {
        return text.length <= maxLength
    }

    public override fun getErrorMessage() : String {
        return errorMsg
    }

    override fun setError(msg: String) {
        errorMsg = msg
    }
}
