package com.ixleria.sdk.engine.paymentForm.generator

import com.ixleria.sdk.model.testCard.TestCard
import java.util.Date

/**
 * Fills the card form from a scanned or contactless card, or from a chosen test card.
 */
interface PaymentFormCardGeneratorListener {
    /**
     * expirationDate and cardHolderName are null when the card did not give them.
     */
    fun autoFillBasicCardData(panNumber: String, expirationDate: Date?, cardHolderName: String?)

    fun autoFillPaymentForm(testCard: TestCard)
}
