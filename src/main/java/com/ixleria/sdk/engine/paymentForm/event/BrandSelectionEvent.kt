package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer

/**
 * Posted when the user picks a brand in the PAN layout's brand choice.
 */
class BrandSelectionEvent(val source: AbstractRenderer)
