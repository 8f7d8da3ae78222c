package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.model.enum_.ProcessPaymentStatus

/**
 * Posted when sending a payment starts or stops.
 */
class ProcessPaymentEvent(val processPaymentStatus: ProcessPaymentStatus)
