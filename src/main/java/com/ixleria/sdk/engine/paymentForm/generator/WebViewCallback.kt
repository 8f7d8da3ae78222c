package com.ixleria.sdk.engine.paymentForm.generator

/**
 * Results of the 3-D Secure, currency-choice and receipt pages shown in the WebView.
 */
interface WebViewCallback {
    fun onWebViewSuccess(instruction: String)

    /**
     * instruction is null unless the page returned one.
     */
    fun onWebViewError(webViewErrorResult: String, instruction: String? = null)

    fun onDccChoiceSuccess(dccChoice: String)

    fun onDccChoiceCancel()

    fun onRedirectError(answer: String)

    fun onReceiptClosed(response: String)

    fun onWebviewVisible(visible: Boolean)
}
