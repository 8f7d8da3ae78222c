package com.ixleria.sdk.util

/**
 * Object containing default values to be used when auto-filling test cards.
 */
object TestCardDefaultValues {
    internal const val CARD_HOLDER_NAME_TEST_VALUE = "John Doe"
    internal const val CARD_HOLDER_MAIL_TEST_VALUE = "fake@example.com"
    internal const val IDENTITY_DOCUMENT_TYPE_TEST_VALUE = "CC"
    internal const val IDENTITY_DOCUMENT_NUMBER_TEST_VALUE = "12345678"
    /**
     * Amex cards take a four-digit security code; every other brand uses the three-digit value
     * below.
     */
    internal const val SECURITY_CODE_AMEX_TEST_VALUE = "1234"
    internal const val SECURITY_CODE_TEST_VALUE = "123"
}
