package com.ixleria.sdk.engine.paymentForm.generator

import android.os.Bundle
import org.json.JSONObject

/**
 * What the payment dialog tells its generator: lifecycle, device information, cancel and pay.
 */
interface PaymentFormGeneratorListener {
    /**
     * Keeps the form's state across recreation of the dialog.
     */
    fun saveState(outState: Bundle)

    fun restoreState(outState: Bundle)

    fun onFragmentPaused()

    fun onFragmentResumed()

    fun onDeviceInformation(deviceInformation: JSONObject)

    fun onDialogShowed()

    fun onPaymentCancelSelected()

    fun afterCardDataFilled()

    /**
     * Sends the payment with the filled card data.
     */
    fun onExecutePayment()

    fun onDccChoiceCancel()

    fun onReceiptClosed(response: String)
}
