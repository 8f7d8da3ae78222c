package com.ixleria.sdk.engine.paymentForm.event

/**
 * Posted when single payment (no installments) is chosen.
 */
class WithoutInstallmentSelectedEvent
