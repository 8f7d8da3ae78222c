package com.ixleria.sdk.exception

/**
 * Error given to the merchant: a code (PSP_xxx from the payment server, MOB_xxx from the SDK, INT_xxx
 * for internal errors), its message, and an optional detail code and message. Absent texts read as "".
 */
open class LyraException(
    val errorCode: String,
    errorMessage: String? = null,
    detailErrorCode: String? = null,
    detailErrorMessage: String? = null,
    cause: Throwable? = null,
    val isTechnicalError: Boolean = true
) : Exception(errorMessage, cause) {
    /**
     * Exception gets the raw message, so message may be null while errorMessage is "".
     */
    val errorMessage: String = errorMessage ?: ""
    val detailErrorCode: String = detailErrorCode ?: ""
    val detailErrorMessage: String = detailErrorMessage ?: ""
}
