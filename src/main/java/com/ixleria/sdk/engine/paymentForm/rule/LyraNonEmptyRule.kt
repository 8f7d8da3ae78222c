package com.ixleria.sdk.engine.paymentForm.rule

import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule

/**
 * A required field: the value must not be empty. Field treats the presence of this rule (or of a
 * subclass) as "required".
 */
open class LyraNonEmptyRule(var errorMsg: String = "Field is required") : BaseRule {

    override fun copyRule(): BaseRule {
        return LyraNonEmptyRule(errorMsg)
    }

    override fun validate(text: String): Boolean {
        // Nothing is trimmed, so a value of spaces alone passes.
        return text.isNotEmpty()
    }

    override fun getErrorMessage(): String {
        return errorMsg
    }

    override fun setError(msg: String) {
        errorMsg = msg
    }
}
