/*
 * Builds a small "?" button for a renderer and, when it is clicked, shows that renderer's help
 * content in a full-screen popup. The button is created and wired in init; the owner places it
 * with buildHelpButtonLayout and can widen its touch area with increaseButtonHitArea. Dismissing
 * the popup, by the close button or the background, calls the parent's closeHelp.
 */
package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.core.content.ContextCompat

import com.ixleria.sdk.R
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.setSafeOnClickListener

class HelpPopup(
    val context: Context,
    private val parentRenderer: AbstractRenderer,
    id: Int
) {
    var button: Button = Button(context)

    init {
        button.layoutParams = buildHelpButtonLayout()
        button.text = "?"
        button.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
        button.textSize = 10f
        button.setTextColor(ContextCompat.getColor(context, R.color.payment_sdk_gray))
        button.background = ContextCompat.getDrawable(context, R.drawable.payment_sdk_helpbutton)
        button.setSafeOnClickListener {
            openHelpPopup()
        }
        button.id = id
    }

    /**
     * All margins come from the same help-button dimension except bottomMargin, which callers may
     * override.
     */
    internal fun buildHelpButtonLayout(
        bottomMargin: Int = GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_margin)
    ): LinearLayout.LayoutParams {
        val width = GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_width)
        val height = GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_height)
        val layoutParams = LinearLayout.LayoutParams(width, height)
        layoutParams.gravity = Gravity.CENTER
        layoutParams.leftMargin = GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_margin)
        layoutParams.bottomMargin = bottomMargin
        layoutParams.topMargin = GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_margin)
        return layoutParams
    }

    private fun openHelpPopup() {
        // Each click inflates a new popup shell and puts the parent's helpLayoutId content into
        // its helpContent frame.
        val helpLayout = LayoutInflater.from(context).inflate(R.layout.payment_sdk_help_popup, null)
        val helpContentLayout =
            LayoutInflater.from(context).inflate(parentRenderer.helpLayoutId, null)

        val helpContentFrame = helpLayout.findViewById<FrameLayout>(R.id.helpContent)
        helpContentFrame.addView(helpContentLayout)

        // Create popup
        val popup = PopupWindow(
            helpLayout,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        popup.animationStyle = R.style.PaymentSdkPopupWindowAnimationFadeinFadeout
        // Focusable so the popup gets key and touch input; touches outside it do not dismiss it,
        // leaving the close button and the background view as the ways out.
        popup.isFocusable = true
        popup.isOutsideTouchable = false
        popup.update()
        // The keyboard is closed before the popup is shown centred over the parent's window.
        GraphicUtil.closeSoftKeyboard(parentRenderer.view)
        popup.showAtLocation(parentRenderer.view, Gravity.CENTER, 0, 0)
        popup.setOnDismissListener {
            parentRenderer.closeHelp()
        }

        val closeButton = helpLayout.findViewById<View>(R.id.buttonHelpClose)
        closeButton.setSafeOnClickListener { popup.dismiss() }

        val backgroundHelpLayout = helpLayout.findViewById<View>(R.id.backgroundHelpLayout)
        backgroundHelpLayout.setSafeOnClickListener { popup.dismiss() }
    }

    // set the touch area wider for help button
    internal fun increaseButtonHitArea(layout: View) {
        val helpButtonArea = GraphicUtil.getDimension(
            context,
            R.dimen.payment_sdk_help_button_increased_area
        )

        // Delayed 1000 ms so the button has been laid out and getHitRect returns real bounds. The
        // rect is in the button's parent coordinates, so layout must be that parent. Example: area
        // 10 and hit rect (0, 0, 40, 40) give (-10, -10, 50, 50).
        layout.postDelayed(
            {
                val helpButtonRect = Rect()

                // Extend rect with ux friendly touch area
                button.getHitRect(helpButtonRect)
                helpButtonRect.top -= helpButtonArea
                helpButtonRect.left -= helpButtonArea
                helpButtonRect.bottom += helpButtonArea
                helpButtonRect.right += helpButtonArea
                // A view holds one touch delegate, so this replaces any earlier one on layout.
                layout.touchDelegate = TouchDelegate(helpButtonRect, button)
            }, 1000
        )
    }
}
