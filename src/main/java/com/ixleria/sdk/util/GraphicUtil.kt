package com.ixleria.sdk.util

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.DimenRes

/**
 * Screen and view helpers shared by the renderers and the dialogs.
 */
object GraphicUtil {

    /**
     * Orientation the activity asked for before lockScreenOrientation, put back by
     * restoreScreenOrientation; null while nothing is locked.
     */
    private var orientationBeforeLock: Int? = null

    /**
     * Size of a dimension resource in whole pixels, e.g. 16dp on a density of 2.75 gives 44.
     */
    fun getDimension(context: Context, @DimenRes dimenRes: Int): Int {
        // Rounded to whole pixels, and at least 1px for any non-zero size.
        return context.resources.getDimensionPixelSize(dimenRes)
    }

    /**
     * Converts density-independent pixels to pixels for the screen of the given context.
     */
    fun dpToPx(context: Context, dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
    }

    /**
     * Hides the soft keyboard of the window the view is attached to.
     */
    fun closeSoftKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * True when the device has a connected network.
     */
    fun hasConnectivity(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network reads as not connected.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Keeps the activity in its current orientation while a payment runs, so a rotation cannot
     * recreate it mid-request. The context must be the hosting activity.
     */
    fun lockScreenOrientation(context: Context) {
        (context as? Activity)?.let {
            // Only the first lock records the orientation, so a second lock cannot overwrite it
            // with LOCKED.
            if (orientationBeforeLock == null) {
                orientationBeforeLock = it.requestedOrientation
            }
            // LOCKED keeps whatever rotation the screen has now.
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
    }

    /**
     * Gives the activity back the orientation it asked for before lockScreenOrientation; does
     * nothing when the orientation is not locked.
     */
    fun restoreScreenOrientation(context: Context) {
        // A context that is not an activity leaves the stored orientation in place.
        val activity = context as? Activity ?: return
        orientationBeforeLock?.let {
            activity.requestedOrientation = it
            // Cleared, so a second restore does nothing and the next lock records afresh.
            orientationBeforeLock = null
        }
    }
}
