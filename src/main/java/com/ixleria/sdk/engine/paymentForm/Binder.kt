package com.ixleria.sdk.engine.paymentForm

import com.ixleria.sdk.model.Payment

/**
 * Links a renderer to one key of the payment data: bind stores the value, changed by the bind
 * method, and value reads it back ("" when the key is absent).
 */
class Binder(
    private val payment: Payment,
    private val key: String,
    private val method: BinderMethod = BinderMethod { it }
) {
    // Holds what bind stored, after the transform, e.g. the card number without spaces.
    val value: String
        get() = payment.optString(key)

    fun bind(value: String) {
        // The default method stores the value as given.
        payment.put(key, method.transform(value))
    }

    fun bindMethod(): BinderMethod = method
}

/**
 * How a typed value becomes the value stored in the payment data.
 */
fun interface BinderMethod {
    fun transform(value: String): String
}
