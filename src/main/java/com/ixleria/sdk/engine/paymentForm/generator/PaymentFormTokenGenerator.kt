/*
 * Drives the payment form for a saved token: construction shows the dialog without the test button
 * and seeds data with the token card's PAN default and the token id. The token card supplies the
 * pan field and the current card. Its read-only fields are written into data when renderers
 * refresh and removed again from the outgoing payment.
 */
package com.ixleria.sdk.engine.paymentForm.generator

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.fragment.app.FragmentManager

import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.EngineHandlerListener
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.Payment
import com.ixleria.sdk.model.dna.Card
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.dna.Token
import com.ixleria.sdk.view.PaymentDialogFragment

open class PaymentFormTokenGenerator(
    internal val token: Token,
    dna: DNA,
    lyraHandler: LyraHandler,
    vadConfig: VADConfig,
    fragmentManager: FragmentManager,
    engineHandlerListener: EngineHandlerListener

) : PaymentFormGenerator(dna, lyraHandler, vadConfig, engineHandlerListener) {

    companion object {
        const val PAYMENT_METHOD_TOKEN = "paymentMethodToken"
    }

    init {
        this.dialogFragment = PaymentDialogFragment()
        dialogFragment.dna = dna
        dialogFragment.paymentFormGeneratorListener = this
        dialogFragment.displayTestButton = false
        dialogFragment.show(fragmentManager, "PaymentDialogFragment")
        // first{} throws NoSuchElementException if the token card has no PAN field; getPanField
        // has the same requirement.
        data.put("pan", token.card.fieldList.first{ it.type == Field.Type.PAN }.defaultValue)
        data.put(PAYMENT_METHOD_TOKEN, token.tokenId)
    }



    override fun getPanField(): Field {
        return token.card.fieldList.first {
            it.type == Field.Type.PAN
        }
    }

    override fun getCurrentCard(): Card {
        return token.card
    }

    /**
     * forceBrand is ignored: the brand is always the token card's, and the superclass gets null.
     */
    override fun updateRenderers(forceBrand: Brand?) {
        for (field in token.card.fieldList) {
            if (field.readOnly) {
                data.put(field.name, field.defaultValue)
            }
        }
        handleBrand(true, listOf(getCurrentCard().brand))
        handleLogos(false)
        super.updateRenderers(null)
        handleFullForm(true, false)
        handlePayButton()
        // After the refresh, focus moves to the first editable renderer on the main thread.
        Handler(Looper.getMainLooper()).postDelayed({
            fieldRendererList.find { !it.isReadOnly }?.setFocus()
        }, 100)

    }

    /**
     * Undoes what updateRenderers added, so read-only default values are not sent with the
     * payment.
     */
    override fun filterPaymentData(paymentData: Payment): Payment {
        for (field in token.card.fieldList) {
            if (field.readOnly) {
                paymentData.remove(field.name)
            }
        }
        return paymentData
    }

    /**
     * Both state hooks are empty, so no form state goes into or comes out of the Bundle.
     */
    override fun restoreState(outState: Bundle) {

    }

    override fun saveState(outState: Bundle) {

    }
}
