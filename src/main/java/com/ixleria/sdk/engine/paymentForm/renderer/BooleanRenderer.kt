/*
 * Renders a boolean form field as a horizontal row with a weighted label and a Switch, and keeps
 * the switch in step with the Binder's string value. Construction reads the bound value, or the
 * field's default when that value is neither "true" nor "false". After that, every toggle binds
 * "true" or "false". The field's default is kept so cleanOnError can reset the switch, and setId
 * gives the switch an id looked up from the field name.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.util.GraphicUtil

class BooleanRenderer(
    internal val context: Context,
    binder: Binder,
    field: Field
) : AbstractRenderer(context, binder, field) {

    override val view: LinearLayout = LinearLayout(context)
    private val inputView: Switch
    private var checkByDefault: Boolean? = null

    init {

        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        view.orientation = LinearLayout.HORIZONTAL
        view.dividerPadding = GraphicUtil.getDimension(context, R.dimen.payment_sdk_payBtn_height)

        inputView = Switch(context)
        inputView.contentDescription = contentDescription
        val label = TextView(context)
        label.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
            )
        TextViewCompat.setTextAppearance(label, R.style.PaymentSdkBooleanLabel)
        label.text = this.label

        // Any stored value other than "true" or "false" falls back to field.isChecked, which must
        // be non-null here. That default is written back so the binder and the switch agree from
        // the start.
        if (!binder.value.equals("true") && !binder.value.equals("false")) {
            inputView.isChecked = field.isChecked!!
            binder.bind(inputView.isChecked.toString())
        } else {
            inputView.isChecked = binder.value.toBoolean()
        }

        // Kept apart from the bound value so cleanOnError can restore the field's default even
        // after the user has toggled the switch.
        checkByDefault = field.isChecked

        inputView.setOnCheckedChangeListener { _, isChecked ->
            binder.bind(
                isChecked.toString()
            )
        }

        view.addView(label)
        view.addView(inputView)
        setId()

        /* augmentation de la zone cliquable */
        view.setPadding(
            0,
            0,
            GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_increased_area),
            0
        )
    }

    /**
     * Looks up an id resource named payment_sdk_field_ plus the field name. getIdentifier returns
     * 0 when no such resource exists, and the switch then gets id 0.
     */
    override fun setId() {
        val id = context.resources.getIdentifier(
            "payment_sdk_field_" + field.name,
            "id",
            context.packageName
        )
        if (inputView.id != id) inputView.id = id
    }

    override fun cleanOnError() {
        checkByDefault?.let {
            inputView.isChecked = it
        }
    }

    /**
     * Only a field named exactly "doRegister" gets the register description. Every other boolean
     * field gets the generic one.
     */
    override val contentDescription: String get() {
        return if (this.field.name == "doRegister") {
            view.context.getString(R.string.payment_sdk_content_desc_register)
        } else {
            view.context.getString(R.string.payment_sdk_content_desc_boolean)
        }
    }

    /**
     * A switch never shows an error: the getter is always null and assignments are ignored.
     */
    override var error: CharSequence?
        get() = null
        set(_) {}
}
