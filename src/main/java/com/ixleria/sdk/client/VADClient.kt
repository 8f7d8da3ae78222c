/*
 * Sends a payment request to the server at the configured URL and turns the JSON reply into calls
 * on a caller-supplied ClientCallback. processPayment builds the body, user agent and headers,
 * then hands them to executeRequest; its anonymous callback reads the reply's answer "_type" and
 * routes it to success, receipt, redirect, authentication or error. Redirect and authentication
 * replies store the ecsPaymentId into the VADConfig, so a later call on that config sends it back
 * as a header. The client also keeps the last refused answer across calls on the same instance and
 * reuses it when a later refusal comes back as PSP_099 or PSP_113. Failures are reported to
 * ErrorTracker through traceError before the caller hears of them.
 */
package com.ixleria.sdk.client

import android.os.Build
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.client.core.AbstractClient
import com.ixleria.sdk.client.core.ClientCallback
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.model.Payment
import com.ixleria.sdk.util.ErrorTracker
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Locale

/**
 * The optional connection is passed unchanged to AbstractClient.
 */
class VADClient(fakeConn: HttpURLConnection? = null) : AbstractClient(fakeConn) {
    /**
     * Set only by the WebServiceError branch that builds a LyraException from the answer and by
     * the UNPAID branch, and read when a later reply carries PSP_099 or PSP_113. Until then it is
     * an empty object.
     */
    private var previousAnswer = JSONObject()

    /**
     * Process transaction
     */
    fun processPayment(
        payment: Payment,
        vadConfig: VADConfig,
        callback: ClientCallback
    ) {
        val jsonContent = constructPaymentRequest(payment, vadConfig)
        val userAgent = constructUserAgent()
        val sendHeaders = getHttpHeaders(userAgent, vadConfig)

        executeRequest(
            vadConfig.serverUrl,
            "POST",
            jsonContent,
            sendHeaders,
            object : ClientCallback {
                // The redirect, authentication and receipt events from executeRequest are
                // forwarded to the caller unchanged.
                override fun onAuthenticationRequired(instruction: String) {
                    callback.onAuthenticationRequired(instruction)
                }

                override fun onRedirectRequired(answer: String) {
                    callback.onRedirectRequired(answer)
                }

                override fun onReceiptRequired(response: String) {
                    callback.onReceiptRequired(response)
                }

                override fun onSuccess(
                    serverResponse: String,
                    httpStatus: Int,
                    ecsPaymentId: String
                ) {
                    // A missing "answer", "_type", "clientAnswer", "orderStatus" or "errorCode"
                    // makes a get call throw JSONException, which is caught below and reported as
                    // INVALID_SERVER_RESPONSE.
                    try {
                        val response = JSONObject(serverResponse)
                        val answer = response.getJSONObject("answer")
                        when {
                            answer.getString("_type").endsWith("WebServiceError") -> {

                                // For these two codes the caller gets the stored earlier refusal
                                // instead of the current answer.
                                if (answer.optString("errorCode") == "PSP_099" || answer.optString(
                                        "errorCode"
                                    ) == "PSP_113"
                                ) {
                                    // modifyAnswer on the initial empty object yields "{}" because
                                    // org.json drops keys put with null, so the else branch then
                                    // sends the raw stored object.
                                    val modifiedAnswer = modifyAnswer(previousAnswer).toString()
                                    if (modifiedAnswer != JSONObject().toString()) {
                                        callback.onError(
                                            LyraMobException(LyraMobException.ErrorType.PAYMENT_REFUSED),
                                            modifiedAnswer
                                        )
                                    } else {
                                        callback.onError(
                                            LyraMobException(LyraMobException.ErrorType.PAYMENT_REFUSED),
                                            previousAnswer.toString()
                                        )
                                    }
                                } else {
                                    val exception = LyraException(
                                        errorCode = answer.getString("errorCode"),
                                        errorMessage = answer.optString("errorMessage"),
                                        detailErrorCode = answer.optString("detailedErrorCode"),
                                        detailErrorMessage = answer.optString("detailedErrorMessage")
                                    )
                                    // Kept so that a following PSP_099 or PSP_113 reply can report
                                    // this refusal.
                                    previousAnswer = answer
                                    callback.onError(exception, answer.toString())
                                }
                            }
                            answer.getString("_type").endsWith("ProcessPaymentAnswer") -> {
                                val replyPayment = answer.getJSONObject("clientAnswer")
                                val orderStatus = replyPayment.getString("orderStatus")
                                val receipt =
                                    response.optJSONObject("_reserved")?.optJSONObject("receipt")
                                val displayReceipt = receipt?.optBoolean("display")
                                // A receipt flagged for display wins over the order status, and
                                // the caller gets the whole server response rather than the
                                // repackaged answer.
                                if (displayReceipt == true) {
                                    callback.onReceiptRequired(serverResponse)
                                } else {
                                    when (orderStatus) {
                                        "RUNNING", "PAID", "PARTIALLY_PAID" -> {
                                            // Success is reported with the kr-* form built by
                                            // modifyAnswer, not the raw answer.
                                            val modifiedAnswer = modifyAnswer(answer).toString()
                                            callback.onSuccess(
                                                modifiedAnswer,
                                                httpStatus = httpStatus,
                                                ecsPaymentId = ecsPaymentId,
                                            )
                                        }
                                        "UNPAID" -> {
                                            // Only the first transaction is read. An empty array
                                            // throws JSONException, and a non-object element
                                            // throws ClassCastException, which lands in the
                                            // generic catch as UNEXPECTED_ERROR.
                                            val latestPayment = replyPayment
                                                .getJSONArray("transactions")[0] as JSONObject
                                            previousAnswer = answer
                                            val exception = LyraException(
                                                errorCode = latestPayment.getString("errorCode"),
                                                errorMessage = latestPayment.optString("errorMessage"),
                                                detailErrorCode = latestPayment.optString("detailedErrorCode"),
                                                detailErrorMessage = latestPayment.optString("detailedErrorMessage")
                                            )
                                            callback.onError(exception, answer.toString())
                                        }
                                        else -> {
                                            // Any status other than the four handled above is
                                            // traced and reported as an error, not as a success.
                                            val cause =
                                                LyraMobException(
                                                    LyraMobException.ErrorType.UNKNOWN_ORDER_STATUS,
                                                    "unknown orderStatus '$orderStatus' on processPayment"
                                                )
                                            traceError(
                                                cause,
                                                vadConfig.serverUrl,
                                                vadConfig.shopName,
                                                serverResponse,
                                                httpStatus
                                            )
                                            callback.onError(cause, answer.toString())
                                        }
                                    }
                                }
                            }
                            answer.getString("_type").endsWith("RedirectRequest") -> {
                                // Recording the id here makes getHttpHeaders add an ecsPaymentId
                                // header on the next request built from this config.
                                vadConfig.ecsPaymentId = ecsPaymentId
                                callback.onRedirectRequired(answer.toString())
                            }
                            answer.getString("_type").endsWith("AuthenticationResponseData") -> {
                                vadConfig.ecsPaymentId = ecsPaymentId
                                callback.onAuthenticationRequired(answer.toString())
                            }
                            else -> {
                                val cause =
                                    LyraMobException(
                                        LyraMobException.ErrorType.INVALID_SERVER_RESPONSE,
                                        "answerType '${answer.getString("_type")}' not recognized on processPayment"
                                    )
                                traceError(
                                    cause,
                                    vadConfig.serverUrl,
                                    vadConfig.shopName,
                                    serverResponse,
                                    httpStatus
                                )
                                callback.onError(
                                    cause,
                                    answer.toString()
                                )
                            }
                        }
                    } catch (e: JSONException) {
                        // Only the raw response string is available here, so the caller gets it
                        // instead of a parsed answer.
                        val cause = LyraMobException(LyraMobException.ErrorType.INVALID_SERVER_RESPONSE, e)
                        traceError(
                            cause,
                            vadConfig.serverUrl,
                            vadConfig.shopName,
                            serverResponse,
                            httpStatus
                        )
                        callback.onError(
                            cause,
                            serverResponse
                        )
                    } catch (e: Exception) {
                        val cause =
                            LyraMobException(LyraMobException.ErrorType.UNEXPECTED_ERROR, e)
                        traceError(
                            cause,
                            vadConfig.serverUrl,
                            vadConfig.shopName,
                            serverResponse,
                            httpStatus
                        )
                        callback.onError(
                            cause,
                            serverResponse
                        )
                    }
                }


                // Transport or server errors from executeRequest are traced with the HTTP status,
                // but the status is not passed on to the caller.
                override fun onError(
                    exception: LyraException,
                    serverResponse: String?,
                    httpStatus: Int?
                ) {
                    traceError(
                        exception,
                        vadConfig.serverUrl,
                        vadConfig.shopName,
                        serverResponse,
                        httpStatus
                    )
                    callback.onError(exception, serverResponse)
                }

                override fun onFinally() {
                    callback.onFinally()
                }
            })
    }

    /**
     * The header map is rebuilt for each request.
     */
    private fun getHttpHeaders(userAgent: String, vadConfig: VADConfig): Map<String, String> {
        val result = mutableMapOf(
            "User-Agent" to userAgent,
            "Content-type" to "application/json",
            "Origin" to vadConfig.domain
        )

        // A blank id, as before any redirect or authentication reply, leaves the header out.
        if (vadConfig.ecsPaymentId.isNotBlank()) {
            result["ecsPaymentId"] = vadConfig.ecsPaymentId
        }

        return result
    }

    /**
     * Construct user-agent string with device
     * information passed on server-side
     */
    private fun constructUserAgent(): String {
        // Dots are removed and the characters are listed. For example, "12.1" becomes "121" and
        // then "[1, 2, 1]". A null release gives an empty string.
        val systemVer = Build.VERSION.RELEASE?.let {
            Build.VERSION.RELEASE?.replace(".", "")?.toList()
                .toString()
        } ?: ""
        // The user agent is a JSON string, not the usual product/version form.
        return JSONObject().put(
            "deviceName",
            if (Build.MANUFACTURER != null && Build.MODEL != null) "${Build.MANUFACTURER} ${Build.MODEL}" else ""
        )
            .put("os", "Android")
            .put("osVersion", systemVer)
            .put("sdkVersion", Build.VERSION.SDK_INT)
            .put("isMobile", true)
            .toString()
    }

    /**
     *  Construct PaymentRequest Json
     */
    internal fun constructPaymentRequest(
        payment: Payment,
        vadConfig: VADConfig
    ): JSONObject {
        val jsonContent = JSONObject()
        jsonContent.put("paymentForm", cleanPaymentObjectForProcessPayment(payment))
        jsonContent.put("clientVersion", "Android - SDK - ${Lyra.sdkVersion}")
        // The default locale's language is upper-cased. For example, "fr" becomes "FR".
        val lang = Locale.getDefault().language.uppercase(Locale.getDefault())
        jsonContent.put("language", lang)
        jsonContent.put("publicKey", vadConfig.publicKey)
        jsonContent.put("formToken", vadConfig.formToken)
        jsonContent.put("wsUser", "Android - SDK")
        jsonContent.put("device", vadConfig.deviceInfo)
        // When both results are set, instructionResult takes precedence, because the redirect data
        // is removed again below.
        if (vadConfig.redirectResult.isNotEmpty()) {
            jsonContent.put("redirectRequestData", vadConfig.redirectResult)
        }
        if (vadConfig.instructionResult.isNotEmpty()) {
            jsonContent.put("instructionResult", vadConfig.instructionResult)
            jsonContent.remove("redirectRequestData")
        }

        return jsonContent
    }

    /**
     * Copies the payment without entries whose value is an empty string, so blank form fields are
     * not sent.
     */
    @Throws(JSONException::class)
    private fun cleanPaymentObjectForProcessPayment(payment: Payment): Payment {
        val newPayment = Payment()
        val paymentKeys = payment.keys()
        paymentKeys.forEach { key ->
            if ("" != payment.get(key)) {
                newPayment.put(key, payment.get(key))
            }
        }
        // The value is compared with the string "-1", so only a string value of -1 is dropped.
        if (newPayment.opt("installmentNumber") == "-1") newPayment.remove("installmentNumber")
        return newPayment
    }

    companion object {
        /**
         * Repackages a server answer into the kr-* keys sent to the caller. For example,
         * {hash:"h", clientAnswer:{_type:"T"}} becomes
         * {"kr-hash":"h","kr-answer-type":"T","kr-answer":"{\"_type\":\"T\"}"}. Absent fields are
         * omitted because put with null removes the key, and a clientAnswer that is not an object
         * throws ClassCastException.
         */
        @Throws(JSONException::class)
        fun modifyAnswer(answer: JSONObject): JSONObject {
            val result = JSONObject()

            result.put("kr-hash", answer.opt("hash"))
            result.put("kr-hash-algorithm", answer.opt("hashAlgorithm"))
            result.put(
                "kr-answer-type",
                (answer.opt("clientAnswer") as JSONObject?)?.opt("_type")
            )
            result.put("kr-answer", answer.opt("clientAnswer")?.toString())

            return result
        }
    }


    /**
     * Only non-empty context values are attached. The defaults and an httpStatus of -1 mark a
     * value as absent.
     */
    private fun traceError(
        exception: LyraException,
        serverUrl: String? = "",
        shopName: String? = "",
        serverResponse: String? = "",
        httpStatus: Int? = -1,
    ) {
        val context = mutableMapOf<String, String>()
        if (!serverUrl.isNullOrEmpty()) {
            context["serverUrl"] = serverUrl
        }
        if (!shopName.isNullOrEmpty()) {
            context["shopName"] = shopName
        }
        if (!serverResponse.isNullOrEmpty()) {
            // The response body is passed through ErrorTracker.encodeToBase64 before it is added
            // to the context.
            context["serverResponse"] = ErrorTracker.encodeToBase64(serverResponse)
        }
        if (httpStatus != null && httpStatus != -1) {
            context["httpStatusCode"] = httpStatus.toString()
        }

        // The exception's errorMessage is used as the report message, and the exception itself is
        // attached.
        ErrorTracker.send(
            VADClient::class.java,
            exception.errorMessage,
            null,
            context,
            exception
        )
    }
}
