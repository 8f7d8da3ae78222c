package com.ixleria.sdk.engine.paymentForm.generator

import com.ixleria.sdk.engine.paymentForm.BinderMethod

/**
 * The card number is shown in groups separated by spaces, and stored without them.
 */
class PanBinderMethod : BinderMethod {
    override fun transform(value: String): String {
        // Only plain spaces are removed, e.g. "4970 1000 0000 0000" becomes "4970100000000000".
        return value.replace(" ", "")
    }
}
