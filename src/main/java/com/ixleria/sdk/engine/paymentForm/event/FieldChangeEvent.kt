package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer

/**
 * Posted when the value of a field changes.
 */
class FieldChangeEvent(val source: AbstractRenderer)
