package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer

/**
 * Posted when a field is done and focus should move to the next field.
 */
class NextFocusEvent(val source: AbstractRenderer)
