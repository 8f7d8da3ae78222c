/*
 * Models one payment form field: its display flags, optional choice items and validation rules.
 * Whether the field is required is not a flag but depends on whether a LyraNonEmptyRule is in the
 * rule list, so isRequired, setNotRequired and updateField all act on that list. addRule keeps at
 * most one rule of each concrete class. copyField builds an independent copy of the items and
 * rules, and updateField merges another field's settings into this one.
 */
package com.ixleria.sdk.model.dna

import com.ixleria.sdk.engine.paymentForm.rule.LyraNonEmptyRule
import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule

data class Field(
    var isHidden: Boolean,
    var isClearOnError: Boolean,
    var isSensitive: Boolean,
    var name: String
) {

    @Transient
    var isChecked: Boolean? = null
    @Transient
    var defaultValue: String? = null
    /**
     * Not a constructor property, so copy() resets it to false, and copyField has to carry it over
     * by hand.
     */
    internal var readOnly: Boolean = false

    private var ruleList: MutableList<BaseRule> = mutableListOf()
    @Transient
    val values: MutableList<Item> = mutableListOf()

    fun addValue(item: Item) {
        values.add(item)
    }

    /**
     * Returns the first item whose key equals defaultValue, or null if none matches or values is
     * empty.
     */
    val defaultItem: Item? get() {
        values.forEach { item ->
            if (item.key == defaultValue) {
                return item
            }
        }

        return null
    }

    /**
     * Derived from name on every read; unknown names fall back to TEXT.
     */
    val type: Type
        get() {
            return when (name) {
                "identityDocumentNumber" -> Type.TEXT
                "pan" -> Type.PAN
                "expiryDate" -> Type.EXPIRY_DATE
                "securityCode" -> Type.CVV
                "identityDocumentType" -> Type.LIST
                "installmentNumber" -> Type.INSTALLMENTS
                "firstInstallmentDelay" -> Type.FIRST_INSTALLMENTS_DELAY
                "doRegister" -> Type.BOOLEAN
                else -> Type.TEXT
            }
        }

    val rules: List<BaseRule>
        get() = ruleList

    /**
     * A rule of the same concrete class is removed first, so the new rule replaces it and goes to
     * the end of the list. The loop breaks right after the removal so that the iterator is not
     * used on the changed list.
     */
    fun addRule(ruleToAdd: BaseRule) {
        for (rule: BaseRule in ruleList) {
            if (rule::class.java == ruleToAdd::class.java) {
                ruleList.remove(rule)
                break
            }
        }
        ruleList.add(ruleToAdd)
    }

    /**
     * Stores the given list itself, with no copy, so later changes through either reference affect
     * both.
     */
    fun updateRules(newRules: MutableList<BaseRule>) {
        ruleList = newRules
    }

    val isRequired: Boolean get() {
        return ruleList.filterIsInstance<LyraNonEmptyRule>().isNotEmpty()
    }

    fun setNotRequired() {
        for (rule: BaseRule in ruleList) {
            if (rule::class.java == LyraNonEmptyRule::class.java) {
                ruleList.remove(rule)
                break
            }
        }
    }

    /**
     * copy() copies only the constructor properties and gives the body properties fresh defaults.
     * Each of them is therefore set again here, and items and rules are copied one by one.
     */
    fun copyField(): Field {
        val result = copy()
        result.isChecked = isChecked
        result.defaultValue = defaultValue
        result.readOnly = readOnly
        // values
        values.forEach { item -> result.values.add(item.copyItem()) }
        // rules
        val rules: MutableList<BaseRule> = mutableListOf()
        ruleList.forEach { rule -> rules.add(rule.copyRule()) }
        result.ruleList = rules
        return result
    }

    /**
     * The three flags can only be switched on from the reference, never off. Requiredness follows
     * the reference both ways. For example, if the reference is required and this field is not, a
     * LyraNonEmptyRule is added. If the reference is not required, the rule is removed.
     */
    fun updateField(referenceField: Field) {
        if (referenceField.isClearOnError) {
            isClearOnError = referenceField.isClearOnError
        }
        if (referenceField.isSensitive) {
            isSensitive = referenceField.isSensitive
        }
        if (referenceField.isHidden) {
            isHidden = referenceField.isHidden
        }
        if (referenceField.isRequired) {
            if (!isRequired) {
                addRule(LyraNonEmptyRule())
            }
        } else {
            setNotRequired()
        }
    }

    enum class Type {
        EXPIRY_DATE,
        PAN,
        CVV,
        INSTALLMENTS,
        FIRST_INSTALLMENTS_DELAY,
        TEXT,
        LIST,
        BOOLEAN
    }

}
