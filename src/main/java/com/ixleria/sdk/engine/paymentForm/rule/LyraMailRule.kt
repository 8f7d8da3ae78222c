package com.ixleria.sdk.engine.paymentForm.rule

import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule

/**
 * The value must be an e-mail address. An empty value passes: whether the field may be empty is
 * LyraNonEmptyRule's business.
 */
class LyraMailRule(var errorMsg: String = "Mail not valid") : BaseRule {

    override fun copyRule(): BaseRule {
        // The copy keeps the current message, including one set by setError.
        return LyraMailRule(errorMsg)
    }

    override fun validate(text: String): Boolean {
        return text.isEmpty() || MAIL_REGEX.matches(text)
    }

    override fun getErrorMessage(): String {
        return errorMsg
    }

    override fun setError(msg: String) {
        errorMsg = msg
    }

    private companion object {
        // local part, "@", then dot-separated domain labels ending with a top-level label of 2+ letters
        val MAIL_REGEX = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$")
    }
}
