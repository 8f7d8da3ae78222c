/*
 * Fills in a Sentry event's device, operating system and app details before it is sent. Each call
 * to process reads hardware and build values from BuildInfoProvider and Build, and app identity
 * from the package manager, then returns the same event object.
 */
package com.ixleria.sentry

import android.content.Context
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import io.sentry.EventProcessor
import io.sentry.Hint
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.android.core.AppState
import io.sentry.android.core.BuildInfoProvider
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.App
import io.sentry.protocol.Device
import io.sentry.protocol.OperatingSystem

/**
 * Adds the device, operating system and app contexts to the events of LyraSentryClient's own Hub,
 * which, unlike SentryAndroid.init, gets no Android event processor from Sentry.
 */
internal class DefaultAndroidEventProcessor(
    private val context: Context,
    private val buildInfoProvider: BuildInfoProvider,
    private val options: SentryAndroidOptions
) : EventProcessor {

    override fun process(event: SentryEvent, hint: Hint): SentryEvent {
        // A context the event already has is kept. A failure here must not drop the event.
        try {
            // Each of the three contexts is checked on its own, so an event that has only a device
            // context still gets the operating system and app ones.
            if (event.contexts.device == null) {
                event.contexts.setDevice(Device().apply {
                    manufacturer = buildInfoProvider.manufacturer
                    brand = Build.BRAND
                    model = buildInfoProvider.model
                    modelId = Build.ID
                    isSimulator = buildInfoProvider.isEmulator
                    // The platform lists these ABIs in order of preference.
                    archs = Build.SUPPORTED_ABIS
                })
            }
            if (event.contexts.operatingSystem == null) {
                event.contexts.setOperatingSystem(OperatingSystem().apply {
                    name = "Android"
                    version = buildInfoProvider.versionRelease
                    build = Build.DISPLAY
                })
            }
            if (event.contexts.app == null) {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                event.contexts.setApp(App().apply {
                    appIdentifier = context.packageName
                    appName = context.applicationInfo.loadLabel(context.packageManager).toString()
                    appVersion = packageInfo.versionName
                    // PackageInfoCompat joins versionCode and, where the platform has it,
                    // versionCodeMajor into one long.
                    appBuild = PackageInfoCompat.getLongVersionCode(packageInfo).toString()
                    // A null isInBackground, meaning the state is not yet known, leaves
                    // inForeground null rather than guessing.
                    inForeground = AppState.getInstance().isInBackground?.not()
                })
            }
        } catch (e: Throwable) {
            // Contexts already set before the failure stay on the event, e.g. device and operating
            // system when the package lookup throws.
            options.logger.log(SentryLevel.WARNING, "Android context not added to the event", e)
        }
        return event
    }
}
