package com.ixleria.sdk.client.core

import com.ixleria.sdk.exception.LyraException

/**
 * Outcomes of one request to the payment server. onFinally is called last, after any other one.
 */
interface ClientCallback {
    fun onAuthenticationRequired(instruction: String)

    fun onRedirectRequired(answer: String)

    fun onReceiptRequired(response: String)

    /**
     * ecsPaymentId is "" when the response has no such header.
     */
    fun onSuccess(serverResponse: String, httpStatus: Int, ecsPaymentId: String)

    /**
     * serverResponse is null when no body was read; httpStatus is null before a status was
     * received.
     */
    fun onError(exception: LyraException, serverResponse: String?, httpStatus: Int? = null)

    fun onFinally()
}
