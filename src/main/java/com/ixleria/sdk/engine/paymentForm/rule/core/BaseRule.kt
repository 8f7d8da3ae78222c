package com.ixleria.sdk.engine.paymentForm.rule.core

/**
 * A validation rule of a field, with the message shown when the value breaks it.
 */
interface BaseRule {
    /**
     * The copy must be independent, so setError on it leaves the original unchanged.
     */
    fun copyRule(): BaseRule

    fun validate(text: String): Boolean

    fun getErrorMessage(): String

    /**
     * Replaces the message that getErrorMessage returns.
     */
    fun setError(msg: String)
}
