package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.event.core.AbstractValidationFieldEvent
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer

/**
 * Posted when a field's value fails its rules.
 */
class InvalidFieldEvent(source: AbstractRenderer) : AbstractValidationFieldEvent(source)
