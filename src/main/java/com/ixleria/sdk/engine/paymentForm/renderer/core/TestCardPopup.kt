package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.flexbox.FlexboxLayout
import com.ixleria.sdk.R
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.testCard.TestCardBrand
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.TestCardHolder
import com.ixleria.sdk.util.setSafeOnClickListener

/**
 * Build the test card popup
 */
class TestCardPopup(val context: Context,
                    val view: View,
                    private val testCardListener : TestCardListener,
                    private val brandList: List<Brand>,
                    private val testCardsList: List<String>) {

    /**
     * Open test card popup
     */
    internal fun openTestCardPopup() {
        val layoutInflater = LayoutInflater.from(context)
        val popupView = layoutInflater.inflate(R.layout.payment_sdk_test_card_popup, null)

        // The popup fills the whole parent so its content can be centred and the background
        // covered.
        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Animation
        popupWindow.animationStyle = R.style.PaymentSdkPopupWindowAnimationFadeinFadeout

        // Show the popup window
        // which view you pass in doesn't matter, it is only used for the window token
        popupWindow.isFocusable = true
        // Focusable with outside touches ignored, so only the close button, back key or a card
        // choice dismisses it.
        popupWindow.isOutsideTouchable = false
        popupWindow.update()
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)
        // The keyboard is closed after showing so it does not sit over the popup.
        GraphicUtil.closeSoftKeyboard(view)

        // Make sure the popup window is dismissed
        popupWindow.setOnDismissListener { popupWindow.dismiss() }

        // Button click to close
        buttonClose(popupView,popupWindow)


        // Updating the card layout
        val cardLayout: LinearLayout = popupView.findViewById(R.id.cardLayout)
        val brandLayout: FlexboxLayout = popupView.findViewById(R.id.brandLayout)
        val line : View = popupView.findViewById(R.id.cardTestSeparator)
        // Every brand button is kept here so a click can clear the highlight on all the others
        // before marking its own.
        val brandLogoArrayList = arrayListOf<View>()
        // The separator stays hidden until a brand is picked, since the card list is empty until
        // then.
        line.visibility = View.INVISIBLE

        val testCardList = TestCardHolder.getTestCardFromAssets(context)
        // Only test cards that are both in the requested list and of a brand offered by the form
        // are shown; if none match, no brand buttons appear.
        val filterTestCardList =
            TestCardHolder.filterTestCardList(testCardList, testCardsList).filter {
                brandList.contains(it.brand)
            }.toList()

        for (testCard in filterTestCardList) {
            // Brand selection : When clicking on a brand it update the card layout
            val brandLogoRelativeLayout = buildBrandButton(testCard.brand, context)
            val brandLogo: ImageButton = brandLogoRelativeLayout.findViewById(R.id.testCardLogo)
            brandLayout.addView(brandLogoRelativeLayout)

            brandLogo.setSafeOnClickListener {
                line.visibility = View.VISIBLE
                // Clearing every background first leaves exactly one brand highlighted, the one
                // set at the end of this click.
                for (brandLogoLayout in brandLogoArrayList) {
                    brandLogoLayout.background = null
                }

                // Clearing the layout
                cardLayout.removeAllViews()

                // Adding all the brand test card
                for (brandTestCard in testCard.testCards) {
                    val brandTestLayout =
                        LayoutInflater.from(context)
                            .inflate(R.layout.payment_sdk_test_card_cardlayout, null)

                    // A detail that names a string resource is shown localised; getIdentifier
                    // returns 0 when no such resource exists, and the raw text is shown instead.
                    val resourceId  = context.resources.getIdentifier(brandTestCard.detail, "string", context.packageName)
                    val resultString = if (resourceId == 0) brandTestCard.detail else context.getString(resourceId)

                    val statusText: TextView =
                        brandTestLayout.findViewById(R.id.testCardStatusTextView)
                    statusText.text = resultString

                    val statusImage: ImageView =
                        brandTestLayout.findViewById(R.id.testCardImageView)
                    statusImage.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            brandTestCard.status.drawableId
                        )
                    )

                    // On Clicking additional card, it copies the card parameter and close the popup
                    brandTestLayout.setSafeOnClickListener {
                        // The listener runs before dismiss so the chosen card reaches the form
                        // while the popup is still up.
                        testCardListener.onRequestRenderCard(brandTestCard)
                        popupWindow.dismiss()
                    }

                    //Adding the card to the layout
                    cardLayout.addView(brandTestLayout)
                }
                brandLogoRelativeLayout.background = ContextCompat.getDrawable(
                    context, R.drawable.payment_sdk_test_card_card_background
                )
            }
            // The button is registered after its click handler is set, but before any click can
            // run, so the list is complete when a click clears highlights.
            brandLogoArrayList.add(brandLogoRelativeLayout)
        }
    }

    /**
     * Create a closing button for the popup window
     * @param popupView : The view
     * @param popupWindow : At which level we can close the popup window
     */
    private fun buttonClose(popupView: View, popupWindow: PopupWindow) {
        val buttonClose = popupView.findViewById<View>(R.id.buttonClose)
        buttonClose.setSafeOnClickListener {
            popupWindow.dismiss()
        }
    }

    /**
     * Build the brand button
     * @param brand : brand of the card
     * @param context : context
     * @return : Return the view of the brand button
     */
    private fun buildBrandButton(brand: Brand, context: Context): View {
        val layoutInflater = LayoutInflater.from(context)
        val relativeLayout: View =
            layoutInflater.inflate(R.layout.payment_sdk_test_card_brand, null)

        val brandLogo: ImageButton = relativeLayout.findViewById(R.id.testCardLogo)
        brandLogo.setImageResource(brand.drawableId)

        val brandName: TextView = relativeLayout.findViewById(R.id.testCardBrandName)
        brandName.text = brand.brandName

        return relativeLayout
    }


}
