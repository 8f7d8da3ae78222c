package com.ixleria.sdk.client.core

import com.ixleria.sdk.exception.LyraMobException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Sends JSON requests over HTTP on a worker thread and reports through a ClientCallback, from that
 * thread. A given fakeConn is used instead of opening a connection to the URL.
 */
abstract class AbstractClient(private val fakeConn: HttpURLConnection?) {

    companion object {
        /**
         * 30 s to connect and 60 s to read, for each request.
         */
        private const val CONNECT_TIMEOUT_MS = 30_000
        private const val READ_TIMEOUT_MS = 60_000

        /**
         * Response header carrying the id to send back on the next call of the same payment.
         */
        const val ECS_PAYMENT_ID_HEADER = "ecsPaymentId"
    }

    /**
     * Writes the body with the method and headers, then reads the status and the body. A 2xx answer
     * goes to onSuccess with the ecsPaymentId response header ("" when absent); a timeout gives
     * SERVER_TIMEOUT_ERROR, any other I/O failure or status NO_SERVER_COMMUNICATION. onFinally always
     * comes last.
     */
    protected fun executeRequest(
        url: String,
        method: String,
        body: JSONObject,
        headers: Map<String, String>,
        callback: ClientCallback
    ) {
        // A new thread for each request. Callbacks run on it, not on the main thread.
        thread {
            // Declared outside the try so the catch blocks report status and body when known. A
            // read timeout after the status keeps httpStatus.
            var httpStatus: Int? = null
            var response: String? = null
            try {
                val connection = fakeConn ?: (URL(url).openConnection() as HttpURLConnection)
                try {
                    // The method and timeouts must be set before the connection is made, which
                    // writing the body below does.
                    connection.requestMethod = method
                    connection.connectTimeout = CONNECT_TIMEOUT_MS
                    connection.readTimeout = READ_TIMEOUT_MS
                    headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                    // Required before outputStream is used for writing.
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

                    // Reading the status completes the request after the body is sent.
                    val status = connection.responseCode
                    httpStatus = status
                    val isSuccess = status in 200..299
                    // Bodies of non-2xx answers come from errorStream, which may be null; a
                    // missing body gives "".
                    val stream = if (isSuccess) connection.inputStream else connection.errorStream
                    response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    if (isSuccess) {
                        callback.onSuccess(
                            response,
                            httpStatus = status,
                            ecsPaymentId = connection.getHeaderField(ECS_PAYMENT_ID_HEADER) ?: ""
                        )
                    } else {
                        // For example, status 404 gives NO_SERVER_COMMUNICATION "HTTP status 404",
                        // together with the body.
                        callback.onError(
                            LyraMobException(
                                LyraMobException.ErrorType.NO_SERVER_COMMUNICATION,
                                "HTTP status $status"
                            ),
                            response,
                            status
                        )
                    }
                } finally {
                    // Runs before the catch blocks and onFinally.
                    connection.disconnect()
                }
            } catch (e: SocketTimeoutException) {
                callback.onError(
                    LyraMobException(LyraMobException.ErrorType.SERVER_TIMEOUT_ERROR, e),
                    response,
                    httpStatus
                )
            } catch (e: IOException) {
                callback.onError(
                    LyraMobException(LyraMobException.ErrorType.NO_SERVER_COMMUNICATION, e),
                    response,
                    httpStatus
                )
            } finally {
                // Called after onSuccess or onError, even when one of them throws.
                callback.onFinally()
            }
        }
    }
}
