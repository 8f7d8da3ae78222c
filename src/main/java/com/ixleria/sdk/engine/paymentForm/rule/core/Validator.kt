package com.ixleria.sdk.engine.paymentForm.rule.core

/**
 * Holds a renderer's rules. A value is valid when every rule accepts it, so no rules means valid.
 */
class Validator {
    val rulesList: MutableList<BaseRule> = mutableListOf()

    fun addRule(rule: BaseRule) {
        rulesList.add(rule)
    }

    fun check(text: String): Boolean {
        // Stops at the first failing rule; later rules are not run.
        return rulesList.all { it.validate(text) }
    }
}
