/*
 * Renders a payment-form field as a list through AbstractListRenderer, adding only an id, a right
 * margin and a content description.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.view.ViewGroup
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractListRenderer
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.util.GraphicUtil

internal class ListRenderer(
    context: Context,
    binder: Binder,
    field: Field,
) : AbstractListRenderer(context, binder, field) {

    init {
        setId()
        initRenderer()

        // The right margin leaves room for the help button's enlarged touch area, as in the
        // installments list.
        val lp = view.layoutParams as ViewGroup.MarginLayoutParams
        lp.setMargins(
            0,
            0,
            GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_increased_area),
            0
        )
        view.requestLayout()
    }

    /**
     * Every list field reuses the installments content description.
     */
    override val contentDescription: String get() = view.context.getString(R.string.payment_sdk_content_desc_installments)
}
