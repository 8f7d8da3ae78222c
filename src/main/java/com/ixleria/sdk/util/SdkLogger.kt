package com.ixleria.sdk.util

import android.util.Log

/**
 * The SDK's Logcat output, under one tag unless the caller gives its own.
 */
object SdkLogger {
    private const val TAG = "PaymentSdk"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    /**
     * Logs under the caller's tag instead of TAG.
     */
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun warning(message: String, throwable: Throwable? = null) {
        // With no throwable, only the message is logged.
        Log.w(TAG, message, throwable)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
