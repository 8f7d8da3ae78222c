/*
 * Routes payment-form events posted on a greenrobot EventBus to the PaymentFormGenerator it holds.
 * Each @Subscribe handler runs on the main thread, so the generator's view changes happen there.
 * Most handlers act only on events whose source is a PanRenderer, so the brand, logos, full form
 * and pay button follow the PAN field's validity, content and focus. The remaining handlers pass
 * installment, NFC, scan and payment-status events straight on. The object gets events only after
 * it is registered on a bus.
 */
package com.ixleria.sdk.engine.paymentForm

import com.ixleria.sdk.engine.paymentForm.event.BrandSelectionEvent
import com.ixleria.sdk.engine.paymentForm.event.CardDetectedEvent
import com.ixleria.sdk.engine.paymentForm.event.DisplayScanEvent
import com.ixleria.sdk.engine.paymentForm.event.FieldChangeEvent
import com.ixleria.sdk.engine.paymentForm.event.FieldFocusEvent
import com.ixleria.sdk.engine.paymentForm.event.InstallmentSelectedEvent
import com.ixleria.sdk.engine.paymentForm.event.InvalidFieldEvent
import com.ixleria.sdk.engine.paymentForm.event.NextFocusEvent
import com.ixleria.sdk.engine.paymentForm.event.NfcLayoutClicked
import com.ixleria.sdk.engine.paymentForm.event.ProcessPaymentEvent
import com.ixleria.sdk.engine.paymentForm.event.WithInstallmentSelectedEvent
import com.ixleria.sdk.engine.paymentForm.event.WithoutInstallmentSelectedEvent
import com.ixleria.sdk.engine.paymentForm.event.core.AbstractValidationFieldEvent
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormGenerator
import com.ixleria.sdk.engine.paymentForm.renderer.PanRenderer
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EventReceiver(private val paymentFormGenerator: PaymentFormGenerator) {

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: InvalidFieldEvent) {

        // Only an invalid PAN hides the brand; invalid values in other fields leave it as it is.
        if (event.source is PanRenderer) {
            paymentFormGenerator.handleBrand(false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CardDetectedEvent) {
        // A brand equal to one built from DEFAULT's name means no known brand was found, so the
        // brand, logos and full form are all hidden; any other brand only shows the logos.
        if (event.brand == Brand(BrandEnum.DEFAULT.name)) {
            paymentFormGenerator.handleBrand(false)
            paymentFormGenerator.handleLogos(false)
            paymentFormGenerator.handleFullForm(false)
        } else {
            paymentFormGenerator.handleLogos(true)
        }

        // Runs in both branches, after the visibility changes.
        paymentFormGenerator.clearData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AbstractValidationFieldEvent) {
        // The pay button is recomputed on every validation event from any field; only an invalid
        // PAN also collapses the full form.
        paymentFormGenerator.handlePayButton()
        if (event.source is PanRenderer && event is InvalidFieldEvent) {
            paymentFormGenerator.handleFullForm(false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FieldChangeEvent) {
        if (event.source is PanRenderer) {
            // Renderers are refreshed first; then the brand, full form and pay button are shown or
            // recomputed for the changed PAN.
            paymentFormGenerator.updateRenderers()
            paymentFormGenerator.handleBrand(true)
            paymentFormGenerator.handleFullForm(true)
            paymentFormGenerator.handlePayButton()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BrandSelectionEvent) {
        if (event.source is PanRenderer) {
            paymentFormGenerator.updateRenderers()
            paymentFormGenerator.handleFullForm(true, false)
            paymentFormGenerator.handlePayButton()
            // Moves focus to the root layout once a brand is chosen.
            paymentFormGenerator.dialogFragment.rootPaymentLayout.requestFocus()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FieldFocusEvent) {
        // Acts only when the PAN view no longer holds focus, which means the user has left the
        // field.
        if (event.source is PanRenderer && !event.source.view.hasFocus()) {
            paymentFormGenerator.handleBrand(true)
            paymentFormGenerator.handleFullForm(true)
            paymentFormGenerator.handlePayButton()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NextFocusEvent) {
        paymentFormGenerator.focusNextView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: InstallmentSelectedEvent) {
        // The installment's brand is passed on as the brand to send.
        paymentFormGenerator.forceBrandToSend(event.brand)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ProcessPaymentEvent) {
        paymentFormGenerator.onProcessPaymentStatusChanged(event.processPaymentStatus)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NfcLayoutClicked) {
        paymentFormGenerator.onNfcLayoutClicked()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DisplayScanEvent) {
        paymentFormGenerator.onOpenScanCard()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: WithoutInstallmentSelectedEvent) {
        paymentFormGenerator.onWithoutInstallmentSelectedEvent()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: WithInstallmentSelectedEvent) {
        paymentFormGenerator.onWithInstallmentSelectedEvent()
    }
}
