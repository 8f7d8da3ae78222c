/*
 * Defines the SDK's exception type, whose error code, message and technical flag always come from
 * an ErrorType constant. Each constructor copies the fields of its enum arguments into named
 * parameters of the superclass constructor. An optional second layer of detail comes from either a
 * DetailErrorType constant or a caller-supplied text. A Throwable cause can also be chained.
 * Parameters a constructor does not pass are left to the superclass defaults.
 */
package com.ixleria.sdk.exception

class LyraMobException : LyraException {
    /**
     * Each entry pairs a MOB_ code with a fixed message. isTechnicalError defaults to true, so
     * only the refused and cancelled entries, which pass false explicitly, are flagged
     * non-technical.
     */
    enum class ErrorType(
            val errorCode: String,
            val errorMessage: String,
            val isTechnicalError: Boolean = true
    ) {
        INVALID_KEY("MOB_001", "Invalid public key"),
        INITIALIZATION_REQUIRED("MOB_002", "SDK initialization is required before calling process"),
        INVALID_FORMTOKEN("MOB_003", "Invalid formToken"),
        INVALID_FORMTOKEN_VERSION("MOB_004", "Invalid formToken version"),
        NO_SERVER_COMMUNICATION("MOB_005", "Impossible to communicate with server"),
        NO_NETWORK("MOB_006", "Network is not available"),
        INVALID_SERVER_RESPONSE("MOB_007", "Invalid response of Lyra Rest API"),
        PAYMENT_REFUSED("MOB_008", "Payment refused", false),
        PAYMENT_CANCELLED("MOB_009", "Payment cancelled", false),
        SERVER_TIMEOUT_ERROR("MOB_010", "Server timeout error, check IPN"),
        UNKNOWN_API_SERVER_NAME("MOB_011", "Unknown API Server Name"),
        UNKNOWN_ORDER_STATUS("MOB_012", "Unknown Order Status"),
        PAYMENT_CANNOT_BE_CANCELLED("MOB_013", "Payment cannot be cancelled"),
        /**
         * This is the catch-all entry. WebManager.loadReceipt wraps any caught exception in it.
         */
        UNEXPECTED_ERROR("MOB_999", "Unexpected error")
    }

    /**
     * Secondary code and message, meant to be combined with an ErrorType. The technical flag
     * always comes from the ErrorType, never from here.
     */
    enum class DetailErrorType(
            val detailErrorCode: String,
            val detailErrorMessage: String
    ) {
        CHECKSUM_INVALID("MOB_DETAIL_001", "Checksum is invalid"),
        FORMTOKEN_MALFORMED("MOB_DETAIL_002", "FormToken is malformed"),
        DNA_BASE64("MOB_DETAIL_003", "DNA base64 decoding failed"),
        INVALID_JSON("MOB_DETAIL_004", "Invalid JSON"),
        INVALID_CREATE_PAYMENT_RESPONSE("MOB_DETAIL_005", "Invalid CreatePaymentResponse"),
        /**
         * This name also exists in ErrorType with code MOB_004, so the two can be paired to give a
         * general and a detailed reason.
         */
        INVALID_FORMTOKEN_VERSION("MOB_DETAIL_006", "Please use the version get with getFormToken version in createPayment WS"),
        DOMAIN_HOST_NOT_EXIST("MOB_DETAIL_007", "The domain for this platform does not exist. Please contact the support."),
        DOMAIN_HOST_NOT_SECURE("MOB_DETAIL_008", "The domain for this platform does not use HTTPS. Please contact the support.")
    }

    /**
     * Sets only the top-level fields; detail fields and cause take the superclass defaults.
     */
    constructor(errorType: ErrorType) : super(
            errorCode = errorType.errorCode,
            errorMessage = errorType.errorMessage,
            isTechnicalError = errorType.isTechnicalError
    )

    constructor(
            errorType: ErrorType,
            detailErrorType: DetailErrorType
    ) : super(
            errorCode = errorType.errorCode,
            errorMessage = errorType.errorMessage,
            detailErrorCode = detailErrorType.detailErrorCode,
            detailErrorMessage = detailErrorType.detailErrorMessage,
            isTechnicalError = errorType.isTechnicalError
    )

    /**
     * For free-text detail there is no DetailErrorType code, so detailErrorCode is passed as an
     * empty string alongside the caller's message.
     */
    constructor(
            errorType: ErrorType,
            detailErrorMessage: String
    ) : super(
            errorCode = errorType.errorCode,
            errorMessage = errorType.errorMessage,
            detailErrorCode = "",
            detailErrorMessage = detailErrorMessage,
            isTechnicalError = errorType.isTechnicalError
    )

    /**
     * Chains the underlying failure as cause and leaves the detail fields at their defaults.
     */
    constructor(
            errorType: ErrorType,
            cause: Throwable
    ) : super(
            errorCode = errorType.errorCode,
            errorMessage = errorType.errorMessage,
            cause = cause,
            isTechnicalError = errorType.isTechnicalError
    )

    /**
     * The most complete form: general error, detail code and message, and the cause.
     */
    constructor(
            errorType: ErrorType,
            detailErrorType: DetailErrorType,
            cause: Throwable
    ) : super(
            errorCode = errorType.errorCode,
            errorMessage = errorType.errorMessage,
            detailErrorCode = detailErrorType.detailErrorCode,
            detailErrorMessage = detailErrorType.detailErrorMessage,
            cause = cause,
            isTechnicalError = errorType.isTechnicalError
    )

}
