package com.ixleria.sdk.util

import android.util.Base64
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sentry.LyraSentryClient
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message

object ErrorTracker {
    // Context key of the caller's string map; LyraSentryClient masks and splits its values
    private const val EXTRA_DATA_CONTEXT = "extraData"
    // Context key of the exception's codes, which its message alone does not carry
    private const val LYRA_EXCEPTION_CONTEXT = "lyraException"

    /**
     * Reports to Sentry through LyraSentryClient, which masks personal data first. Without a level
     * the report is an error.
     */
    fun send(
        callingClass: Class<*>,
        message: String,
        level: SentryLevel? = null,
        extraData: Map<String, String>? = null,
        lyraMobException: LyraException? = null
    ) {
        val event = SentryEvent()
        event.message = Message().also { it.message = message }
        // Without a level the report is an error.
        event.level = level ?: SentryLevel.ERROR
        // The logger is the calling class's full name.
        event.logger = callingClass.name
        // Attached so the stack trace goes with the report.
        event.throwable = lyraMobException
        // The map is stored as given; LyraSentryClient masks its values.
        extraData?.let { event.contexts[EXTRA_DATA_CONTEXT] = it }
        lyraMobException?.let {
            event.contexts[LYRA_EXCEPTION_CONTEXT] = mapOf(
                "errorCode" to it.errorCode,
                "errorMessage" to it.errorMessage,
                "detailErrorCode" to it.detailErrorCode,
                "detailErrorMessage" to it.detailErrorMessage
            )
        }
        LyraSentryClient.captureEvent(event)
    }

    fun encodeToBase64(value: String): String {
        // NO_WRAP gives one line with no trailing newline.
        return Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }
}
