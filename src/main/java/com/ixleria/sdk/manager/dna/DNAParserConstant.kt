package com.ixleria.sdk.manager.dna

/**
 * The names DNAParser checks a DNA against.
 */
object DNAParserConstant {
    /**
     * Root keys read with getX (the others are optional and read with optX).
     */
    val REQUIRED_ROOT_PROPERTY_LIST = listOf("amount", "currency", "shopName", "mode", "version", "categories", "cards")

    /**
     * Fields the DEFAULT card must define: the card number, expiry date and security code.
     */
    val REQUIRED_DEFAULT_FIELD_LIST = listOf("pan", "expiryDate", "securityCode")

    /**
     * Attributes every DEFAULT field must give.
     */
    val REQUIRED_FIELD_PROPERTY_LIST = listOf("required", "hidden", "sensitive", "clearOnError")

    /**
     * Fields the form can render.
     */
    val SUPPORTED_FIELD_LIST = listOf(
        "pan",
        "expiryDate",
        "securityCode",
        "cardHolderName",
        "cardHolderMail",
        "identityDocumentType",
        "identityDocumentNumber",
        "installmentNumber",
        "firstInstallmentDelay",
        "doRegister"
    )

    /**
     * Fields accepted on the DEFAULT card and in categories: the same as on any card.
     */
    val SUPPORTED_DEFAULT_FIELD_LIST = SUPPORTED_FIELD_LIST

    /**
     * Category names with a label; others are reported but kept.
     */
    val SUPPORTED_CATEGORY_NAMES_LIST = listOf("creditCards", "debitCards", "debitCreditCards")

    /**
     * A category's appId, param and fields are all optional.
     */
    val REQUIRED_CATEGORY_PROPERTY_LIST = emptyList<String>()

    /**
     * Validator names a field may list.
     */
    val VALIDATOR_LIST = listOf("LUHN", "MAIL")
}
