/*
 * Two payment-process states, START and STOP, carrying no data or behaviour.
 */
package com.ixleria.sdk.model.enum_

enum class ProcessPaymentStatus {
    START,
    STOP
}
