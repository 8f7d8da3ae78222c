package com.ixleria.sdk.engine.paymentForm.event.core

import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer

/**
 * Base of the valid and invalid field events, so that one subscriber receives both results.
 */
abstract class AbstractValidationFieldEvent(val source: AbstractRenderer)
