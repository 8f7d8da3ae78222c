package com.ixleria.sdk.engine.paymentForm.event

/**
 * Posted when the user taps the NFC choice.
 */
class NfcLayoutClicked
