package com.ixleria.sdk.engine.paymentForm.renderer

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import androidx.core.content.ContextCompat
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.detector.BrandDetector
import com.ixleria.sdk.engine.paymentForm.detector.BrandDetectorFactory
import com.ixleria.sdk.engine.paymentForm.event.CardDetectedEvent
import com.ixleria.sdk.engine.paymentForm.event.FieldChangeEvent
import com.ixleria.sdk.engine.paymentForm.mask.MaskMode
import com.ixleria.sdk.engine.paymentForm.mask.watcher.AmexCardFormatWatcher
import com.ixleria.sdk.engine.paymentForm.mask.watcher.DefaultCardFormatWatcher
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractTextRenderer
import com.ixleria.sdk.engine.paymentForm.rule.LyraMaxLengthRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraMinLengthRule
import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.util.GraphicUtil
import org.greenrobot.eventbus.EventBus

/**
 * Pan Renderer for payment form validation of the customer pan
 */
@SuppressLint("CheckResult")
internal open class PanRenderer(
    context: Context,
    binder: Binder,
    field: Field,
    private val supportedBrandList: List<Brand>,
    testCardsFilter: List<String>,
    private val testMode: Boolean,
    val panLayoutRenderer: PanLayoutRenderer
) : AbstractTextRenderer(context, binder, field) {

    companion object {
        const val DEFAULT_PAN_MINLENGTH = 10
        const val DEFAULT_PAN_MAXLENGTH = 19
    }

    private var isBrandChosen: Boolean = false

    // Brand detector which want to be used to proceed filter on which brand to display
    private val brandDetector: BrandDetector = BrandDetectorFactory.getBrandDetector(
        type = BrandDetectorFactory.BrandDetectorType.BIN_RANGE,
        context,
        supportedBrandList,
        testCardsFilter
    )

    // Default test cards detector if testMode is active to detect and preprocess test cards
    private val testBrandDetector: BrandDetector = BrandDetectorFactory.getBrandDetector(
        type = BrandDetectorFactory.BrandDetectorType.TEST_CARDS,
        context,
        supportedBrandList,
        testCardsFilter
    )

    // Flag to know if a test card was used
    internal var testCardUsed = false

    /**
     * Input type of this field.
     * If in readOnly, it will be a simple text, otherwise it will use phone type to display a numeric keypad
     */
    val KEYBOARD_TYPE: Int = if (field.readOnly) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_PHONE

    override val AUTO_VALIDATED: Boolean = true

    // Default mask mode
    private var maskMode = MaskMode.DEFAULT

    // Default Card format watcher
    private val defaultCardFormatWatcher = DefaultCardFormatWatcher(view.getEditText()!!)

    // Amex Format watcher
    private val amexCardFormatWatcher = AmexCardFormatWatcher(view.getEditText()!!)

    // Detected brands
    internal var detectedBrands: List<Brand> = emptyList()

    // Current brand to tag the editview for each computation
    internal var currentBrand: Brand = Brand.getBrand(BrandEnum.DEFAULT)

    init {
        // Setting default format watcher associated with the view
        view.getEditText()!!.addTextChangedListener(defaultCardFormatWatcher)

        // Setting textListener to the edittext itself to detect on each keystroke the card brand
        view.getEditText()!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(value: Editable?) {
                resetLayout()

                if (testMode) {
                    // detect brand detected between test cards and brand existing based on bin range
                    detectedBrands = testBrandDetector.detect(value.toString())

                    // A test card counts only when the test detector finds a real brand; a DEFAULT
                    // result falls back to normal bin-range detection, so ordinary cards still
                    // work in test mode.
                    if (detectedBrands.isNotEmpty() && detectedBrands.first() != Brand.getBrand(BrandEnum.DEFAULT)) {
                        testCardUsed = true
                    } else {
                        detectedBrands = brandDetector.detect(value.toString())
                        testCardUsed = false
                    }
                } else {
                    detectedBrands = brandDetector.detect(value.toString())
                    testCardUsed = false
                }

                // Take only the first detected brand from the list
                val brand = detectedBrands.first()

                // if the brand is different than the card icon displayed
                // and the pan is not in readOnly then we change the image
                if (currentBrand != brand && !isReadOnly) {
                    currentBrand = brand
                    EventBus.getDefault().post(CardDetectedEvent(brand))
                    applyMask(brand)
                }

                // Runs after detection and the mask switch, so the layout renderer sees the brand
                // already updated for this keystroke.
                panLayoutRenderer.afterPanTextChanged(value)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Moving focus to the expiry date field next
        view.getEditText()!!.nextFocusForwardId = R.id.payment_sdk_field_expiryDate

        // Setting the view id
        setId()

        // Initialize the layout as if the field is not focused
        afterFocusChangeListenerCalled(false)

        // Setting keyboard for this field
        inputView.setInputType(KEYBOARD_TYPE)
        // Only digits and spaces are accepted; the spaces are the group separators inserted by the
        // format watchers.
        inputView.keyListener = DigitsKeyListener.getInstance("0123456789 ")
    }

    override val contentDescription: String
        get() = view.context.getString(R.string.payment_sdk_content_desc_cardNumber)

    override fun isValid(): Boolean {
        var isValidField: Boolean
        if (this.testMode) {
            // In test mode a recognised test card is valid on its own, without the length rules;
            // anything else goes through the normal rules.
            val detectedBrands =
                testBrandDetector.detect(binder.value)
            isValidField = detectedBrands.isNotEmpty() && detectedBrands.first() != Brand.getBrand(
                BrandEnum.DEFAULT
            )
            if (!isValidField) {
                isValidField = super.isValid()
            }
        } else {
            isValidField = super.isValid()
        }

        return isValidField
    }

    override val helpLayoutId: Int
        get() = R.layout.payment_sdk_brand_choice_help

    override fun autoValidateFieldAfterDelay(delay: Long) {
        // Below 16 characters the auto-validation waits 5000 ms so a short or still-growing number
        // is not flagged while the user types; from 16 characters on the shorter shared delay
        // applies. The delay argument passed in is ignored.
        super.autoValidateFieldAfterDelay(if (binder.value.count() < 16) 5000 else AUTO_VALIDATION_DELAY_IN_MS)
    }

    override fun getAutoValidationAction() {
        EventBus.getDefault().post(FieldChangeEvent(this))
    }

    override fun closeHelp() {
        super.closeHelp()
        // Focus comes back to the PAN field once help is closed, with the cursor at the end so
        // typing continues there.
        view.requestFocus()
        // put the cursor back at the end of the field
        setSelectionOnLastPosition()
    }

    override fun updateRules(newRules: MutableList<BaseRule>) {
        // Add the default rule of Length if it's missing
        if (!newRules.any { it is LyraMaxLengthRule }) newRules.add(LyraMaxLengthRule(DEFAULT_PAN_MAXLENGTH))
        if (!newRules.any { it is LyraMinLengthRule }) newRules.add(LyraMinLengthRule(DEFAULT_PAN_MINLENGTH))

        super.updateRules(newRules)
    }

    internal fun requestFocus() {
        view.requestFocus()
    }

    private fun setSelectionOnLastPosition() {
        view.getEditText()!!.setSelection(view.getEditText()!!.text.length)
    }

    /**
     * Display the logo of the current brand, if no brand was chosen before.
     * The passed brand, if any, replaces the current detected one.
     *
     * @param forceBrand the brand to force
     */
    internal fun chooseBrand(forceBrand: Brand? = null) {
        if (forceBrand != null) {
            currentBrand = forceBrand
        }

        // Choose the brand if no chosen done before
        if (!isBrandChosen) {
            val width = GraphicUtil.getDimension(view.context, R.dimen.payment_sdk_selected_logo_width)
            val height = GraphicUtil.getDimension(view.context, R.dimen.payment_sdk_selected_logo_height)
            val drawable = ContextCompat.getDrawable(view.context, currentBrand.drawableId)!!.mutate()
            drawable.setBounds(
                0,
                0,
                width,
                if (drawable.minimumHeight != drawable.minimumWidth)
                    height * drawable.minimumHeight / drawable.minimumWidth
                else height
            )

            // Set the logo invisible at the beginning
            drawable.alpha = 0

            // Let's time the alpha to display the logo
            Handler(Looper.getMainLooper()).post {
                val animation = ValueAnimator.ofInt(0, 255)
                animation.addUpdateListener { animator ->
                    drawable.alpha = animator.animatedValue as Int
                }
                animation.duration = 300
                animation.start()
            }
            view.getEditText()!!.setCompoundDrawables(null, null, drawable, null)
            view.getEditText()!!.tag = currentBrand.brandName
            isBrandChosen = true
        }
    }

    /**
     * Unchoose current brand detected and display correctly the current one
     */
    internal fun unChooseBrand() {
        // If a brand was chosen
        if (isBrandChosen) {
            // Index 2 is the end (right) compound drawable, the slot where chooseBrand places the
            // logo.
            if (view.getEditText()!!.compoundDrawables.size == 4 && view.getEditText()!!.compoundDrawables[2] != null) {
                val currentLogo = view.getEditText()!!.compoundDrawables[2]
                currentLogo.alpha = 255
                val animation = ValueAnimator.ofInt(255, 0)
                animation.addUpdateListener { animator ->
                    currentLogo.alpha = animator.animatedValue as Int
                }
                animation.duration = 300L
                animation.start()

                // The fading logo is kept attached so the fade-out stays visible; the tag is
                // cleared at once, so the brand no longer counts as chosen.
                view.getEditText()!!.setCompoundDrawables(null, null, currentLogo, null)
                view.getEditText()!!.tag = null
            } else {
                view.getEditText()!!.setCompoundDrawables(null, null, null, null)
                view.getEditText()!!.tag = null
            }

            isBrandChosen = false
        }
    }

    /**
     * Apply the format according to the brand detected
     *
     * @param brand the brand detected
     */
    private fun applyMask(brand: Brand) {
        // Check if we apply Amex format or if we come from Amex format so we always check before change
        // the reference format
        if (brand == Brand.getBrand(BrandEnum.AMEX) && maskMode == MaskMode.DEFAULT) {
            view.getEditText()!!.removeTextChangedListener(defaultCardFormatWatcher)
            view.getEditText()!!.addTextChangedListener(amexCardFormatWatcher)
            maskMode = MaskMode.AMEX
        } else if (brand != Brand.getBrand(BrandEnum.AMEX) && maskMode == MaskMode.AMEX) {
            view.getEditText()!!.removeTextChangedListener(amexCardFormatWatcher)
            view.getEditText()!!.addTextChangedListener(defaultCardFormatWatcher)
            maskMode = MaskMode.DEFAULT
        }
    }

    private fun resetLayout() {
        // Clears the error while the current brand is supported or the field is still invalid, so
        // a stale error does not linger during typing.
        if (supportedBrandList.contains(currentBrand) || !isValid()) {
            view.setError(null)
        }
    }

    override fun afterTouchListenerCalled() {
        panLayoutRenderer.showSpinnerScanNfc()
    }

    override fun afterFocusChangeListenerCalled(hasFocus: Boolean) {

        if (hasFocus) {
            panLayoutRenderer.showSpinnerScanNfc()
        } else {
            panLayoutRenderer.updateNfcLayoutVisibility()
            panLayoutRenderer.hideSpinnerScanNfc()
        }

        panLayoutRenderer.afterPanFocusChangeListenerCalled(hasFocus)
    }
}
