package com.ixleria.sdk.view

/**
 * Web pages the payment dialog shows when the payment server asks for them during a payment.
 */
interface FragmentCallback {
    /**
     * Runs the 3-D Secure page with the server's authentication instruction.
     */
    fun load3DS(instruction: String)

    /**
     * Shows the currency choice page of the server's redirect answer.
     */
    fun loadRedirect(answer: String)

    /**
     * Shows the receipt of the paid answer.
     */
    fun loadReceipt(response: String)
}
