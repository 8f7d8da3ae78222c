package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.text.InputType
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractTextRenderer
import com.ixleria.sdk.model.dna.Field

/**
 * Single-line free text field, such as the card holder name or the identity document number.
 */
internal class TextRenderer(context: Context, binder: Binder, field: Field) :
    AbstractTextRenderer(context, binder, field) {

    /**
     * Plain text class with no variation, so the keyboard offers no number, phone or e-mail
     * layout.
     */
    init {
        setId()
        inputView.inputType = InputType.TYPE_CLASS_TEXT
    }
}
