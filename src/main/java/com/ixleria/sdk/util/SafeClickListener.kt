package com.ixleria.sdk.util

import android.os.SystemClock
import android.view.View

/**
 * Taps on the same view closer together than this are dropped.
 */
private const val SAFE_CLICK_INTERVAL_MS = 1000L

/**
 * Sets a click listener that runs onSafeClick for the first tap and ignores any further tap on the
 * same view within SAFE_CLICK_INTERVAL_MS, so a quick double tap pays, opens a popup or picks a
 * value only once.
 */
fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    // Kept per listener, so setting a new listener starts over.
    var lastClickTime: Long? = null
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        val last = lastClickTime
        // The first tap always runs; a tap exactly SAFE_CLICK_INTERVAL_MS later also runs.
        if (last == null || now - last >= SAFE_CLICK_INTERVAL_MS) {
            lastClickTime = now
            onSafeClick(view)
        }
    }
}
