/*
 * Renders the card security-code input as a numeric text field that takes 0.35 of the row weight,
 * built on AbstractTextRenderer. Which help layout opens depends on cardBrand, so the caller must
 * set cardBrand before help is opened for the AMEX variant to appear.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.text.InputType
import android.widget.LinearLayout
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractTextRenderer
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.model.dna.Field

class CVVRenderer(context: Context, binder: Binder, field: Field) :
    AbstractTextRenderer(context, binder, field) {

    var cardBrand: Brand? = null

    /**
     * The password variation masks the typed digits while keeping a numeric keyboard.
     */
    val KEYBOARD_TYPE: Int = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD

    override val AUTO_VALIDATED: Boolean = true

    init {
        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            0.35f
        )

        setId()

        inputView.inputType = KEYBOARD_TYPE
    }

    override val helpLayoutId: Int
        get() {
            // A null or non-AMEX brand falls through to the general CVV help.
            if (cardBrand != null && cardBrand == Brand.getBrand(BrandEnum.AMEX)) {
                return R.layout.payment_sdk_cvv_amex_help
            }
            return R.layout.payment_sdk_cvv_help
        }

    /**
     * After help closes, focus returns to this field and the cursor moves to the end of the
     * existing text. view.editText must be non-null here.
     */
    override fun closeHelp() {
        super.closeHelp()
        clearFocus()
        view.requestFocus()
        view.editText!!.setSelection(view.editText!!.text.length)
    }

    override val contentDescription: String get() {
        return view.context.getString(R.string.payment_sdk_content_desc_cvv)
    }

    override fun hasFocus(): Boolean {
        return view.hasFocus()
    }
}
