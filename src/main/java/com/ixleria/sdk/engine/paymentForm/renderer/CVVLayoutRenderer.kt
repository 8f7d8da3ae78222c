package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.widget.LinearLayout
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.core.HelpPopup
import com.ixleria.sdk.model.dna.Field

/**
 * The security code field with its "?" help button beside it. The form adds this layout to the
 * row it shares with the expiry date, while validation and focus work on the inner renderer.
 */
internal class CVVLayoutRenderer(context: Context, binder: Binder, field: Field) : LinearLayout(context) {

    /**
     * Declared before helpPopup, which takes it. Properties are set in declaration order.
     */
    val cvvRenderer: CVVRenderer = CVVRenderer(context, binder, field)

    val fieldRenderer: AbstractRenderer
        get() = cvvRenderer

    private val helpPopup = HelpPopup(context, cvvRenderer, R.id.payment_sdk_cvv_help_button)

    init {
        orientation = HORIZONTAL
        // Takes 0.35 of the row it shares with the expiry date; alone it sits before a 0.65 gap.
        layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.35f)

        addView(cvvRenderer.view)
        addView(helpPopup.button)
        // Called once the button has been added to this layout.
        helpPopup.increaseButtonHitArea(this)
    }
}
