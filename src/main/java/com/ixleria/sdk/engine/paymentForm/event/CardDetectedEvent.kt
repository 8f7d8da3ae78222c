package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.model.Brand

/**
 * Posted when the PAN renderer detects the brand of the number typed (DEFAULT when none).
 */
class CardDetectedEvent(val brand: Brand)
