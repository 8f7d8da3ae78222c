/*
 * Shows a bottom sheet with buttons for the saved tokens and payment categories in a DNA, and
 * reports the user's choice or a cancellation to a listener. newInstance stores the config, DNA
 * and listener in companion fields, and onCreateView reads them to show or hide the token section
 * and build the buttons. Each button click passes its token or category to the listener. onDismiss
 * reports a cancellation only while closeWithCallback is set; onPause and forceClose clear that
 * flag, and onResume sets it again.
 */
package com.ixleria.sdk.view

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ixleria.sdk.R
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.engine.EngineHandlerListener
import com.ixleria.sdk.model.dna.Category
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.dna.Token
import com.ixleria.sdk.util.setSafeOnClickListener

/**
 * Dialog fragment used in charge process to display token and category choice.
 *
 */
class PaymentSelectorFragment: BottomSheetDialogFragment() {

    /**
     * Every instance shares these fields, and each call to newInstance overwrites them. Because
     * they are lateinit, reading one before newInstance has run throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        private lateinit var dna: DNA
        lateinit var listener: EngineHandlerListener
        private lateinit var vadConfig: VADConfig
        var TAG = "PaymentSelectorFragment"

        /**
         * @suppress
         */
        internal fun newInstance(vadConfig: VADConfig, dna: DNA, engineHandlerListener: EngineHandlerListener): PaymentSelectorFragment {
            // The fragment gets no arguments Bundle; all of its inputs go into the companion
            // fields instead.
            val fragment = PaymentSelectorFragment()
            this.vadConfig = vadConfig
            this.dna = dna
            listener = engineHandlerListener
            return fragment
        }
    }

    /**
     * Decides whether onDismiss calls onPaymentCanceled. It starts true, is cleared by onPause and
     * forceClose, and is set again by onResume and on recreation.
     */
    private var closeWithCallback = true
    private lateinit var fragmentContext: Context
    /**
     * Numbers the token buttons' content descriptions, increasing by one per button: the first
     * token gets 600 and the second 601.
     */
    private var tokenButtonTag = 600

    override fun onStart() {
        super.onStart()

        dialog!!.apply {
            // Outside touches may not cancel the sheet here; the show listener set in onCreateView
            // turns this back on once the sheet is expanded.
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Dismissals while the flag is cleared, such as those from forceClose or while paused,
        // report nothing.
        if (closeWithCallback) {
            listener.onPaymentCanceled()
        }
        super.onDismiss(dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return try {
            // A saved state means this is a recreated instance, so the listener is given the new
            // object.
            if (savedInstanceState != null) {
                closeWithCallback = true
                listener.onPaymentSelectorFragmentRecreated(this)
            }

            // A themeResId of -1 falls back to the built-in PaymentSdkTheme.
            val styleId = if (EngineHandler.themeResId == -1) R.style.PaymentSdkTheme else EngineHandler.themeResId

            // The button builders inflate with fragmentContext, so it must be set before
            // addTokensButtons and addCategoriesButtons run.
            fragmentContext = ContextThemeWrapper(activity, styleId)
            val contentView =
                inflater.cloneInContext(fragmentContext).inflate(R.layout.payment_sdk_category_choice_layout, container, false) as ConstraintLayout

            when {
                // When tokens exist, the category section is retitled as other payment methods
                // beneath the visible token section.
                dna.tokenList.isNotEmpty() -> {
                    contentView.findViewById<LinearLayout>(R.id.tokenFrameLayout).visibility = View.VISIBLE
                    contentView.findViewById<TextView>(R.id.categoryText).text =
                        fragmentContext.getString(R.string.payment_sdk_other_payment_methods_title_label)

                }
                else -> {
                    contentView.findViewById<LinearLayout>(R.id.tokenFrameLayout).visibility = View.GONE
                }
            }

            addTokensButtons(contentView)
            addCategoriesButtons(contentView)

            dialog!!.apply {
                setOnShowListener { dialogInterface ->
                    // fully expand the bottom sheet once the dialog is shown
                    (dialogInterface as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)!!.let { bottomSheet ->
                        BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
                        dialogInterface.setCanceledOnTouchOutside(true)
                    }
                }
            }

            // Runs only on API 27 (O_MR1) and later, the level that setWhiteNavigationBar is
            // annotated with.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setWhiteNavigationBar(dialog!!)
            }

            contentView
        } catch (e:RuntimeException) {
            Log.w("PaymentSelectorFragment", "Unexpected error on payment dialog creation", e)
            // A failure while building the view dismisses the dialog, which reports a
            // cancellation to the listener, and returning null leaves no content.
            dismiss()
            null
        }
    }

    @SuppressLint("InflateParams")
    private fun addTokensButtons(contentView: ConstraintLayout) {
        val tokenGrid = contentView.findViewById<FlexboxLayout>(R.id.tokenGrid)
        // Token buttons keep the DNA's list order; only categories are sorted.
        dna.tokenList.forEach {
            tokenGrid.addView(buildTokenButton(it))
        }
    }

    @SuppressLint("InflateParams")
    private fun addCategoriesButtons(contentView: ConstraintLayout) {
        val categoryGrid = contentView.findViewById<FlexboxLayout>(R.id.categoryGrid)
        // Sorting by name makes the category order independent of the order in the DNA.
        dna.categoryList.sortedBy { it.name }.forEach {
            categoryGrid.addView(buildCategoryButton(it))
        }
    }

    override fun onPause() {
        super.onPause()
        // Any dismissal that happens while the fragment is not resumed therefore reports no
        // cancellation.
        closeWithCallback = false
    }

    override fun onResume() {
        super.onResume()
        closeWithCallback = true
    }

    @TargetApi(Build.VERSION_CODES.O_MR1)
    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window
        if (window != null) {
            // The display height is used below as the top inset of the white layer.
            val metrics = DisplayMetrics()
            window.windowManager.defaultDisplay.getMetrics(metrics)

            // Layer 0 is an empty drawable with no colour set; only layer 1 paints anything.
            val dimDrawable = GradientDrawable()

            val navigationBarDrawable = GradientDrawable()
            navigationBarDrawable.shape = GradientDrawable.RECTANGLE
            navigationBarDrawable.setColor(Color.WHITE)

            val layers = arrayOf<Drawable>(dimDrawable, navigationBarDrawable)

            val windowBackground = LayerDrawable(layers)
            // Layer 1 is the white drawable. An inset equal to the screen height pushes it below
            // the visible content, so it fills only the area beyond, where the navigation bar
            // sits.
            windowBackground.setLayerInsetTop(1, metrics.heightPixels)

            window.setBackgroundDrawable(windowBackground)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // theme is the style set on this DialogFragment, passed on to the custom bottom sheet
        // dialog.
        return PaymentSelectorDialog(requireContext(), theme)
    }

    class PaymentSelectorDialog(context: Context, themeResId: Int): BottomSheetDialog(context, themeResId) {
        @SuppressLint("SyntheticAccessor")
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // The when has only an else branch, so every event goes unchanged to the superclass.
            return when (event.action) {
                else ->
                    super.dispatchTouchEvent(event)
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun buildTokenButton(token: Token): View {
        val tokenButtonView =
            LayoutInflater.from(fragmentContext).inflate(R.layout.payment_sdk_token_btn, null) as FrameLayout

        val tokenBtnTxt = tokenButtonView.findViewById<TextView>(R.id.tokenBtnTxt)
        // first throws if no PAN field exists, and !! throws if its default value is null. Both
        // are RuntimeExceptions, which onCreateView catches and answers by dismissing. For
        // example, a PAN ending in 1234 is shown as four bullets followed by 1234.
        val pan = token.card.fieldList.first { it.type == Field.Type.PAN }.defaultValue!!
        tokenBtnTxt.text = "\u2022\u2022\u2022\u2022 ${pan.takeLast(4)}"

        //card brand logo
        tokenButtonView.findViewById<ImageView>(R.id.brandView).apply {
            // The brand supplies its own drawable resource for the logo.
            setImageResource(token.card.brand.drawableId)
        }

        //accessibility
        tokenButtonView.contentDescription = getString(R.string.payment_sdk_content_desc_button_token_id) + tokenButtonTag++

        return tokenButtonView.apply {
            // The click handler captures this token and passes it to the listener.
            setSafeOnClickListener { listener.onTokenSelected(token) }
        }
    }

    @SuppressLint("InflateParams")
    private fun buildCategoryButton(category: Category): View {
        val btnCategoryView =
            LayoutInflater.from(fragmentContext).inflate(R.layout.payment_sdk_category_btn, null) as FrameLayout

        // The label is looked up by name: creditCards becomes
        // payment_sdk_field_category_creditCards_label. getIdentifier returns 0 when no such
        // string exists, and getText(0) then throws Resources.NotFoundException, which
        // onCreateView catches.
        val btnText = btnCategoryView.findViewById<TextView>(R.id.categoryBtnTxt)
        //Get Resource Id from the category name
        //category must be available in strings.xml
        val labelId: Int = fragmentContext.resources.getIdentifier(
            "payment_sdk_field_category_${category.name}_label", "string", context?.packageName)

        //Set the category name
        btnText.text = fragmentContext.resources.getText(labelId)

        //Set Id to the category button
        btnText.id = getId(category.name)

        //accessibility
        btnText.contentDescription = category.name

        // The whole button frame, not just its text, receives the click.
        return btnCategoryView.apply {
            setSafeOnClickListener { listener.onCategorySelected(category) }
        }
    }

    //get button id
    private fun getId(categoryName:String) = when(categoryName) {
        "creditCards" -> R.id.payment_sdk_category_credit
        "debitCards" -> R.id.payment_sdk_category_debit
        else -> R.id.payment_sdk_category_debit_credit
    }

    /**
     * Dismiss dialog when a fatal exception is caught. It use when an unexpected occurred.
     */
    internal fun forceClose() {
        // The flag must be cleared before dismiss, because onDismiss reads it.
        closeWithCallback = false
        dismiss()
    }
}
