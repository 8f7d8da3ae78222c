/*
 * Selects whether payments run in TEST or PRODUCTION mode, with no behaviour defined here.
 */
package com.ixleria.sdk.model.enum_

enum class PaymentMode {
    TEST,
    PRODUCTION
}
