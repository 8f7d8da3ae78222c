package com.ixleria.sdk.model

import org.json.JSONObject

/**
 * The values entered in the payment form, keyed by field name; sent as the request's paymentForm.
 */
class Payment : JSONObject()
