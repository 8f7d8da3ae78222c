package com.ixleria.sdk.engine.paymentForm.event

/**
 * Posted when an installment count (not single payment) is chosen.
 */
class WithInstallmentSelectedEvent
