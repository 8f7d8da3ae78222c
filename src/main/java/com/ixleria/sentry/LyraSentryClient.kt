/*
 * Sends events to Sentry only after text that may hold personal data has been rewritten by
 * piiRuleService.applyRules. Every event passes through CleanEvent, which cleans message text,
 * message params, exception values and context entries in that order. init sets up the global
 * SentryAndroid SDK; initHub instead builds a private Hub, which the capture methods and
 * addExtraToHubScope need and without which they do nothing. Cleaned context map values of
 * MAX_CHARACTERS or more are split into numbered part entries.
 */
package com.ixleria.sentry

import android.content.Context
import android.util.Log
import com.ixleria.pii.LyraPii
import com.ixleria.pii.service.PiiInstance
import io.sentry.Hint
import io.sentry.Hub
import io.sentry.JsonSerializer
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import io.sentry.android.core.BuildInfoProvider
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import org.json.JSONObject

object LyraSentryClient {
    const val TEST_ENVIRONMENT = "TEST"

    // Context values at least this long are split into numbered parts
    private const val MAX_CHARACTERS = 8000

    /**
     * If building the rule instance throws, this stays null and CleanEvent drops every event, so
     * nothing is sent.
     */
    private val instance: PiiInstance? = try {
        LyraPii.build()
    } catch (e: Throwable) {
        null
    }

    /**
     * Only dsn and environment are read from the given options; CleanEvent is always set as
     * beforeSend, whatever the options held.
     */
    fun init(ctx: Context, options: SentryAndroidOptions) {
        SentryAndroid.init(ctx) {
            it.dsn = options.dsn
            it.environment = options.environment
            it.beforeSend = CleanEvent
        }
    }

    /**
     * Mutates the caller's options before building the Hub from them, and replaces any hub kept
     * from an earlier call.
     */
    fun initHub(ctx: Context, options: SentryAndroidOptions) {
        options.beforeSend = CleanEvent
        options.setSerializer(JsonSerializer(options))
        options.addEventProcessor(
            DefaultAndroidEventProcessor(
                ctx,
                BuildInfoProvider(options.logger),
                options
            )
        )
        hub = Hub(options)
    }

    /**
     * Does nothing when initHub has not run, unlike the capture methods, which log a message.
     */
    fun addExtraToHubScope(name: String, value: String) {
        hub?.let { hub ->
            hub.configureScope { scope -> scope.setContexts(name, value) }
        }

    }

    private var hub: Hub? = null

    object CleanEvent : SentryOptions.BeforeSendCallback {
        override fun execute(event: SentryEvent, hint: Hint): SentryEvent? {
            // Returning null makes Sentry drop the event, so TEST-environment events are never
            // sent.
            return if (event.environment != TEST_ENVIRONMENT && instance != null) {
                stripPiiData(event, instance)
            } else null
        }
    }

    fun captureMessage(message: String) {
        if (hub != null) {
            hub?.captureMessage(message)
        } else {
            Log.i("LyraSentryClient","hub must be initialized before calling captureEvent()")
        }
    }

    fun captureEvent(event: SentryEvent) {
        if (hub != null) {
            hub?.captureEvent(event)
        } else {
            Log.i("LyraSentryClient", "hub must be initialized before calling captureEvent()")
        }
    }

    fun captureException(exception: Throwable) {
        if (hub != null) {
            hub?.captureException(exception)
        } else {
            Log.i("LyraSentryClient","hub must be initialized before calling captureEvent()")
        }
    }

    /**
     * Each step mutates the same event and returns it, so the nested calls run message cleaning
     * first, then exceptions, then contexts.
     */
    internal fun stripPiiData(
        event: SentryEvent,
        piiInstance: PiiInstance
    ): SentryEvent {
        return cleanContexts(
            cleanExceptions(cleanMessageObject(event, piiInstance), piiInstance),
            piiInstance
        )
    }

    private fun cleanMessageObject(event: SentryEvent, piiInstance: PiiInstance): SentryEvent {
        return cleanMessageParams(
            cleanFormattedMessage(
                cleanMessageMessage(event, piiInstance),
                piiInstance
            ),
            piiInstance
        )
    }

    private fun cleanFormattedMessage(
        event: SentryEvent,
        piiInstance: PiiInstance
    ): SentryEvent {
        if (event.message?.formatted != null) {
            event.message!!.formatted = piiInstance.piiRuleService.applyRules(event.message!!.formatted)
        }
        return event
    }

    private fun cleanMessageMessage(event: SentryEvent, piiInstance: PiiInstance): SentryEvent {
        if (event.message?.message != null) {
            event.message!!.message = piiInstance.piiRuleService.applyRules(event.message!!.message)
        }
        return event
    }

    /**
     * Params are rebuilt into a new list in index order, and that list replaces the old one.
     */
    private fun cleanMessageParams(event: SentryEvent, piiInstance: PiiInstance): SentryEvent {
        val arr = ArrayList<String>()
        if (event.message?.params != null) {
            for (i in 0 until event.message!!.params!!.size) {
                arr.add(i, piiInstance.piiRuleService.applyRules(event.message!!.params!![i]))
            }
            event.message!!.params = arr
        }
        return event
    }

    private fun cleanExceptions(
        event: SentryEvent,
        piiInstance: PiiInstance
    ): SentryEvent {
        //Clean exceptions
        if (event.exceptions != null) {
            for (exception in event.exceptions!!) {
                exception.value = piiInstance.piiRuleService.applyRules(exception.value)
            }
        }
        return event
    }

    private fun cleanContexts(
        event: SentryEvent,
        piiInstance: PiiInstance
    ): SentryEvent {
        // Only values of existing keys are replaced in this loop. A JSONObject is stored back as
        // its cleaned JSON string, and a Map is copied to a mutable map, cleaned, then stored
        // back.
        val contextKeyItr = event.contexts.keys.iterator()
        while (contextKeyItr.hasNext()) {
            val key = contextKeyItr.next()
            if (event.contexts[key] is Map<*, *>) {
                var map = (event.contexts[key] as Map<*, *>).toMutableMap()

                //clean each map Entry
                cleanContextsMapEntries(map, piiInstance)
                event.contexts[key] = map
            } else if (event.contexts[key] is JSONObject) {
                event.contexts[key] = piiInstance.piiRuleService.applyRules((event.contexts[key] as JSONObject).toString())
            } else if (event.contexts[key] is String) {
                event.contexts[key] = piiInstance.piiRuleService.applyRules((event.contexts[key] as String))
            }
        }
        return event
    }

    private fun cleanContextsMapEntries(mapEntries: MutableMap<Any?, Any?>, piiInstance: PiiInstance) {
        // Iterates a snapshot because the loop adds part keys to the map and removes entries from
        // it.
        val entries = mapEntries.entries.toList()
        for (entry in entries) {
            // Entries whose key is not a String, or whose value is neither a String nor an Int,
            // are overwritten with an empty string. An Int value is stored back as cleaned text.
            val cleanedVal = if (entry.key is String && entry.value is String) {
                piiInstance.piiRuleService.applyRules(entry.value as String)
            } else if (entry.key is String && entry.value is Int) {
                piiInstance.piiRuleService.applyRules((entry.value as Int).toString())
            } else ""

            //if it is smaller than the limit, replace it in the map with new value
            if (cleanedVal.length < MAX_CHARACTERS) {
                mapEntries[entry.key] = cleanedVal
                continue
            }

            //break entry into parts smaller than the limit and insert it as a new element
            // (parts is the index of the last part, so an exact multiple of the limit adds no empty one)
            val parts = (cleanedVal.length - 1) / MAX_CHARACTERS
            for (i in 0..parts) {
                // The last slice's end is clamped to the string length.
                val endIndex = (i * MAX_CHARACTERS) + MAX_CHARACTERS
                mapEntries["${entry.key}-PART${i.toString().padStart(2, '0')}"] =
                    cleanedVal.subSequence(
                        (i * MAX_CHARACTERS),
                        if (endIndex > cleanedVal.length) cleanedVal.length else endIndex
                    )
            }

            //remove original entry (too big)
            mapEntries.remove(entry.key)
        }
    }
}
