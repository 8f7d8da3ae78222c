package com.ixleria.sdk.client.core

import org.json.JSONObject

/**
 * The configuration of the payments: what Lyra.initialize was given, and what one payment sets
 * (form token, payment server, shop and mode of its DNA) together with the state of the current
 * attempt (3-D Secure and currency-choice results, ecsPaymentId), which clean() resets.
 */
class VADConfig internal constructor(
    val publicKey: String,
    val nfcEnabled: Boolean,
    val scanEnabled: Boolean,
    val customPayButtonLabel: String?,
    val customHeaderLabel: String?,
    val customPopupLabel: String?
) {
    companion object {
        /**
         * Path of the processPayment call under the payment server's base URL.
         */
        const val PROCESS_PAYMENT_PATH = "/V4/processPayment"
    }

    /**
     * "" until a payment sets it.
     */
    var formToken: String = ""
        internal set

    /**
     * The payment server's base URL; also sent as the Origin header.
     */
    var domain: String = ""
        internal set

    var shopName: String = ""
        internal set

    var mode: String = ""
        internal set

    /**
     * A domain D gives D + "/V4/processPayment", so D must not end with "/".
     */
    val serverUrl: String
        get() = "$domain$PROCESS_PAYMENT_PATH"

    /**
     * Reset by clean() between attempts.
     */
    var ecsPaymentId: String = ""

    private var deviceInformation = JSONObject()

    /**
     * Returns the held object itself, so changes to it show in later reads.
     */
    val deviceInfo: JSONObject
        get() = deviceInformation

    /**
     * The 3-D Secure result, as JSON text ("" when none).
     */
    var instructionResult: String = ""
        private set

    /**
     * The currency-choice result, as JSON text ("" when none).
     */
    var redirectResult: String = ""
        private set

    fun setDeviceInfo(deviceInfo: JSONObject) {
        deviceInformation = deviceInfo
    }

    /**
     * Stored as text, and "" means none: an empty JSON object is stored as "{}".
     */
    fun setInstructionResult(instructionResult: JSONObject) {
        this.instructionResult = instructionResult.toString()
    }

    fun setRedirectResult(redirectResult: JSONObject) {
        this.redirectResult = redirectResult.toString()
    }

    /**
     * Forgets what belongs to one attempt, so the next one starts without them.
     */
    fun clean() {
        ecsPaymentId = ""
        instructionResult = ""
        redirectResult = ""
    }
}
