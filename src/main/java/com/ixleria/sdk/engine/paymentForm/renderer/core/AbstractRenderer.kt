package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.view.View
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule
import com.ixleria.sdk.engine.paymentForm.rule.core.Validator
import com.ixleria.sdk.model.dna.Field

/**
 * A renderer is an object that implements the visual appearance of a field.
 * A view is created from the renderer which renders the content of a field on the screen. It validates the data that the shopper enters then on the field.
 */
abstract class AbstractRenderer(private val context: Context, private val binder: Binder, val field: Field) {

    /**
     * Returns the view associated to this renderer.
     * @return the view associated to this renderer
     */
    abstract val view: View

    abstract var error: CharSequence?

    /**
     * Returns the layout id for the help view, or -1 if there is none.
     * @return The layout id or -1.
     */
    open val helpLayoutId: Int get() {
        return -1
    }

    open val contentDescription: String get() {
        return ""
    }

    /**
     * Tells the renderer to close the help message.
     */
    open fun closeHelp() {
        error = null
    }

    /**
     * Returns true if the rules related to this renderer are valid, or if the renderer is readOnly; false otherwise.
     * @return true if the rules related to this renderer are valid, or if the renderer is readOnly; false otherwise
     */
    open fun isValid(): Boolean {
        // Read-only fields always pass, whatever value is bound.
        return if (isReadOnly) {
            true
        } else {
            validator.check(binder.value)
        }
    }

    /**
     * Returns true if the field associated to this renderer is readOnly; false otherwise.
     * @return true if the field associated to this renderer is readOnly; false otherwise
     */
    val isReadOnly: Boolean get() {
        return this.field.readOnly
    }

    private val rendererValidator: Validator = Validator()

    /**
     * Get the renderer validator, a validator built from the field rules.
     * @return The renderer validator, a validator built from the field rules.
     */
    internal val validator: Validator
        get() {
            // The rules are copied in lazily on first access and only while the validator is
            // empty, so a field with no rules is read again on every access.
            if (rendererValidator.rulesList.isEmpty()) {
                for (rule in this.field.rules) {
                    rule?.let { rendererValidator.addRule(it) }
                }
            }
            return rendererValidator
        }

    /**
     * Update the list of field rules with a new rule list
     * @param newRules new rule list
     */
    open fun updateRules(newRules: MutableList<BaseRule>) {
        // The validator is emptied so that it is refilled from the new rules on next access.
        field.updateRules(newRules)
        rendererValidator.rulesList.clear()
    }

    /**
     * Set the focus on the view associated to this renderer.
     */
    open fun setFocus() {
        view.requestFocus()
    }

    /**
     * Remove the focus on the view associated to this renderer.
     * To gain focus : viewTarget.setFocus();
     * To remove the focus : viewTarget.clearFocus();
     */
    open fun clearFocus() {
        view.clearFocus()
    }

    /**
     * Return true if the view associated to this renderer has focus, false otherwise.
     * @return true if the view associated to this renderer has focus, false otherwise
     */
    open fun hasFocus(): Boolean {
        return view.hasFocus()
    }

    /**
     * Get the label of the field associated to this renderer.
     * @return The label of the field associated to this renderer.
     */
    protected val label: String get() {
        val packageName = context.packageName
        // Labels are looked up by naming convention, e.g. field "pan" reads string
        // "payment_sdk_field_pan_label"; an unknown name gives an empty label.
        val resourceId = view.resources.getIdentifier("payment_sdk_field_" + this.field.name + "_label", "string", packageName)
        return if (resourceId != 0) {
            context.getString(resourceId)
        } else {
            ""
        }
    }

    /**
     * Get the placeholder of the field associated to this renderer.
     * @return The placeholder of the field associated to this renderer.
     */
    protected val placeholder: String get() {
        val packageName = context.packageName
        val resourceId = view.resources.getIdentifier("payment_sdk_field_" + this.field.name + "_placeholder", "string", packageName)
        return if (resourceId != 0) {
            context.getString(resourceId)!!
        } else {
            ""
        }
    }

    open fun setId() {
        // When no id resource named after the field exists, getIdentifier returns 0 and the view
        // gets id 0.
        val id = context.resources.getIdentifier("payment_sdk_field_" + field.name, "id", context.packageName)
        if (view.id != id) {
            view.id = id
        }
    }

    internal fun getErrorMessage(context: Context): String {
        // "expiryDate" shares the generic message with every other field; only card number and
        // security code have their own.
        return when(field.name) {
            "pan" -> context.getString(R.string.payment_sdk_invalid_pan_error)
            "securityCode" -> context.getString(R.string.payment_sdk_invalid_cvv_error)
            "expiryDate" -> context.getString(R.string.payment_sdk_invalid_field_error)
            else -> context.getString(R.string.payment_sdk_invalid_field_error)
        }
    }

    abstract fun cleanOnError()

}
