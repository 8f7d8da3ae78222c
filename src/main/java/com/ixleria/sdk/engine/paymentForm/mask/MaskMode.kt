package com.ixleria.sdk.engine.paymentForm.mask

/**
 * Formats de masquage du numéro de carte
 */
enum class MaskMode {
    DEFAULT, // groupes de 4 chiffres
    AMEX // groupes de 4, 6 puis 5 chiffres
}
