package com.ixleria.sdk.engine.paymentForm.event

/**
 * Posted when an installment is chosen, with the card code to send as brand (or DEFAULT's name).
 */
class InstallmentSelectedEvent(val brand: String)
