package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer

/**
 * Posted when a field gains or loses focus.
 */
class FieldFocusEvent(val source: AbstractRenderer)
