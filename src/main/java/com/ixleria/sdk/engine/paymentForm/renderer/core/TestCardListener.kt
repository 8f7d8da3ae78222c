package com.ixleria.sdk.engine.paymentForm.renderer.core

import com.ixleria.sdk.model.testCard.TestCard

/**
 * Told by TestCardPopup which test card the user picked, so the form can be filled with it.
 */
interface TestCardListener {
    /**
     * Receives the test card the user picked in TestCardPopup.
     */
    fun onRequestRenderCard(testCard: TestCard)
}
