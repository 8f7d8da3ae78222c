package com.ixleria.sdk.model.dna

/**
 * A saved card: the token id sent as paymentMethodToken, and the card whose prefilled values are
 * read-only.
 */
class Token(val tokenId: String, val card: Card)
