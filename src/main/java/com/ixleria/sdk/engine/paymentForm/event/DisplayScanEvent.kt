package com.ixleria.sdk.engine.paymentForm.event

/**
 * Posted when the user asks to scan a card.
 */
class DisplayScanEvent
