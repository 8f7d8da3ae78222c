package com.ixleria.sdk.engine

import com.ixleria.sdk.model.dna.Category
import com.ixleria.sdk.model.dna.Token
import com.ixleria.sdk.view.PaymentSelectorFragment

/**
 * What the payment form and the saved-card/category selector tell the engine running the payment.
 */
interface EngineHandlerListener {
    fun onPaymentCanceled()

    fun onPaymentFinish()

    /**
     * Lets the form mark the payment running or not.
     */
    fun setCurrentState(state: EngineHandler.CurrentState)

    /**
     * Hands the engine the selector that replaces the one it showed.
     */
    fun onPaymentSelectorFragmentRecreated(fragment: PaymentSelectorFragment)

    fun onTokenSelected(token: Token)

    fun onCategorySelected(category: Category)
}
