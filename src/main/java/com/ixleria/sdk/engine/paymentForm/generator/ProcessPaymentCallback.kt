package com.ixleria.sdk.engine.paymentForm.generator

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ixleria.sdk.callback.LyraResponse
import com.ixleria.sdk.client.core.ClientCallback
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.util.GraphicUtil
import kotlin.jvm.internal.Ref

/**
 * Turns the outcomes of one processPayment call into actions of the generator and its dialog, on
 * the main thread: success ends the payment, an error is handled by the generator, and 3-D Secure,
 * currency choice and receipt open their page. The screen orientation, locked while paying, is
 * given back at the end unless a 3-D Secure or currency-choice page goes on with the payment.
 */
class ProcessPaymentCallback(
    isPaymentWithRestrictedBrand: Ref.BooleanRef,
    private val is3DS2Verification: Ref.BooleanRef,
    private val isDccChoiceOnGoing: Ref.BooleanRef,
    private val paymentFormGenerator: PaymentFormGenerator,
    private val context: Context
) : ClientCallback {

    /**
     * The client may call back on a worker thread, so every step that touches the UI is posted to
     * the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAuthenticationRequired(instruction: String) {
        // Set on the calling thread before posting. onFinally's posted check then sees it and
        // keeps the orientation locked while the page goes on.
        is3DS2Verification.element = true
        mainHandler.post { paymentFormGenerator.dialogFragment.load3DS(instruction) }
    }

    override fun onRedirectRequired(answer: String) {
        // Set for the same reason as is3DS2Verification: the currency-choice page keeps the
        // orientation locked.
        isDccChoiceOnGoing.element = true
        mainHandler.post { paymentFormGenerator.dialogFragment.loadRedirect(answer) }
    }

    override fun onReceiptRequired(response: String) {
        mainHandler.post { paymentFormGenerator.dialogFragment.loadReceipt(response) }
    }

    override fun onSuccess(serverResponse: String, httpStatus: Int, ecsPaymentId: String) {
        // The engine learns of the end before the dialog closes. The merchant's onSuccess comes
        // last, once the event bus is stopped.
        mainHandler.post {
            paymentFormGenerator.engineHandlerListener.onPaymentFinish()
            paymentFormGenerator.dialogFragment.dismissDialog()
            paymentFormGenerator.stopEventBus()
            paymentFormGenerator.lyraHandler.onSuccess(LyraResponse(serverResponse))
        }
    }

    override fun onError(exception: LyraException, serverResponse: String?, httpStatus: Int?) {
        mainHandler.post { paymentFormGenerator.handleOnError(exception, serverResponse) }
    }

    override fun onFinally() {
        mainHandler.post {
            // Both flags are shared with the generator, which may clear them when the page ends.
            if (!is3DS2Verification.element && !isDccChoiceOnGoing.element) {
                GraphicUtil.restoreScreenOrientation(context)
            }
        }
    }
}
