/*
 * Builds and drives the card-number area of a payment form: one inflated ConstraintLayout holding
 * the PanRenderer input, a help button, a scan/NFC choice strip, a row of brand logos and a brand
 * spinner. PanRenderer reports focus and text changes back here, and those callbacks show or hide
 * the strip; every show or hide re-anchors the logo row through a ConstraintSet. The brands on
 * panRenderer.detectedBrands dim or highlight logos and fill the spinner, and the chosen brand's
 * name is written to brandBinder. User choices leave through EventBus as DisplayScanEvent,
 * NfcLayoutClicked and BrandSelectionEvent. The init block depends on its order: panRenderer, then
 * helpPopup, then initView, which reads both.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.nfc.NfcAdapter
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.google.android.flexbox.FlexboxLayout
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.event.BrandSelectionEvent
import com.ixleria.sdk.engine.paymentForm.event.DisplayScanEvent
import com.ixleria.sdk.engine.paymentForm.event.NfcLayoutClicked
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.core.HelpPopup
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.SdkLogger

import org.greenrobot.eventbus.EventBus

/**
 * Owns the views of the pan area. Its own PanRenderer receives this instance as a constructor
 * argument, so calls run both ways, and the renderer can hold this object before initView has run.
 */
internal open class PanLayoutRenderer(
    val context: Context,
    panField: Field,
    panBinder: Binder,
    open val brandBinder: Binder,
    private val supportedBrandList: List<Brand>,
    testCardsFilter: List<String>,
    private val brandListForCurrentCategory: List<Brand>,
    testMode: Boolean
) {

    /**
     * Inflated with a null parent, so it is shown only once other code adds it to a hierarchy. The
     * two update methods check isInitialized because PanRenderer holds this object before initView
     * assigns it.
     */
    internal lateinit var rootView: ConstraintLayout

    private val panRenderer: PanRenderer
    /**
     * Exposes panRenderer only as its AbstractRenderer base; HelpPopup and the read-only checks
     * use this view of it.
     */
    val fieldRenderer: AbstractRenderer
        get() = panRenderer

    private lateinit var logosFlexboxLayout: FlexboxLayout

    private lateinit var brandSpinner: Spinner
    private lateinit var brandSpinnerArrow: ImageView
    private lateinit var helpPopupLayout: LinearLayout
    private val helpPopup : HelpPopup

    /**
     * Looked up by id, so every use goes through a safe call or a null check.
     */
    private var spinnerScanNfc: ConstraintLayout? = null

    /**
     * Counts text changes since the last focus change; afterPanTextChanged hides the strip when
     * the count reaches five.
     */
    private var panTextChangedCount = 0
    /**
     * Set once in initNfcListener; updateNfcLayoutVisibility shows the NFC choice only when both
     * this and nfcEnabledByIntegrator are true.
     */
    private var nfcAdapterAvailable = false
    internal var nfcEnabledByIntegrator = false

    private lateinit var panLayout: LinearLayout
    /**
     * These getters look the view up in rootView on every access, so reading them before initView
     * throws on the uninitialized lateinit.
     */
    private val scanChoiceLayout : LinearLayout
        get() = rootView.findViewById(R.id.payment_sdk_scan_linearlayout)
    private val nfcChoiceLayout : LinearLayout
        get() = rootView.findViewById(R.id.payment_sdk_nfc_linearlayout)
    private val isScanChoiceVisible : Boolean
        get() = scanChoiceLayout.visibility == View.VISIBLE
    private val isNfcChoiceVisible : Boolean
        get() = nfcChoiceLayout.visibility == View.VISIBLE
    companion object {
        private const val TAG = "PanLayoutRenderer"
    }

    init {
        // Must come first: helpPopup takes it through fieldRenderer, and initView adds its view to
        // panLayout.
        panRenderer = PanRenderer(context, panBinder, panField, supportedBrandList, testCardsFilter, testMode, this)
        helpPopup = HelpPopup(context, fieldRenderer, R.id.payment_sdk_pan_help_button);

        initView()

        // The help button starts hidden; showBrandChoice is the only method here that reveals it.
        hideHelpButton()
    }

    private fun initView() {
        val inflater = LayoutInflater.from(context)
        //inflate rootView
        rootView = inflater.inflate(R.layout.payment_sdk_pan_main_layout, null) as ConstraintLayout

        //add view to main layout
        panLayout = rootView.findViewById(R.id.payment_sdk_panLinearLayout)
        panLayout.addView(panRenderer.view)

        //add help button to help popup layout
        helpPopup.button.layoutParams = helpPopup.buildHelpButtonLayout(GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_margin_brand_choice))
        helpPopupLayout = rootView.findViewById(R.id.payment_sdk_helpPopup)
        helpPopupLayout.addView(helpPopup.button)


        //ScanSpinner
        spinnerScanNfc = rootView.findViewById(R.id.payment_sdk_spinnerScanNfc)
        // Initial strip visibility follows the field's focus at build time; showSpinnerScanNfc
        // still hides it for read-only fields.
        if (panRenderer.hasFocus()) {
            showSpinnerScanNfc()
        } else {
            hideSpinnerScanNfc()
        }

        // Closes the strip before asking for the scan screen, so returning from the scan screen
        // does not find it open.
        scanChoiceLayout.setOnClickListener {
            hideSpinnerScanNfc()
            EventBus.getDefault().post(DisplayScanEvent())
        }

        initNfcListener()

        if (fieldRenderer.isReadOnly) {
            hideSpinnerScanNfc()
        }

        logosFlexboxLayout = rootView.findViewById(R.id.payment_sdk_field_pan_logos_layout)
        // Logos are created once here; highlightLogos, hideLogos and showLogos later change only
        // their alpha, position and visibility.
        addBrandLogos(logosFlexboxLayout, supportedBrandList)

        brandSpinner = rootView.findViewById(R.id.payment_sdk_brandSpinner)
        brandSpinnerArrow = rootView.findViewById(R.id.payment_sdk_brandSpinner_arrow)

        // The arrow is a separate view; forwarding its click opens the spinner's dropdown as if
        // the spinner itself were tapped.
        brandSpinnerArrow.setOnClickListener {
            brandSpinner.performClick()
        }

    }

    /**
     * The click listener is attached only when the device reports an NFC adapter. Each tap posts
     * NfcLayoutClicked, but the strip closes only when the adapter is switched on, so with NFC off
     * the strip stays open.
     */
    private fun initNfcListener() {
        if (isNfcAdapterAvailable()) {
            nfcChoiceLayout.setOnClickListener{
                EventBus.getDefault().post(NfcLayoutClicked());
                if (isNfcAdapterEnable()) {
                    hideSpinnerScanNfc()
                }
            }
            nfcAdapterAvailable = true;
        } else {
            nfcAdapterAvailable = false;
        }
    }


    /**
     * Reached only from the listener that initNfcListener attaches after getDefaultAdapter
     * returned non-null.
     */
    private fun isNfcAdapterEnable(): Boolean {
        return NfcAdapter.getDefaultAdapter(context).isEnabled()
    }

    private fun isNfcAdapterAvailable() : Boolean {
        return NfcAdapter.getDefaultAdapter(context) != null
    }

    /**
     * Every visibility change of the strip is followed by re-anchoring the logo row so it does not
     * keep pointing under a view that has gone.
     */
    internal fun hideSpinnerScanNfc() {
        spinnerScanNfc?.visibility = View.GONE
        updateScanNfcLayoutConstraint();
    }

    /**
     * Read-only fields never show the strip; the call falls through to hiding it instead.
     */
    internal fun showSpinnerScanNfc() {
        if (!fieldRenderer.isReadOnly) {
            spinnerScanNfc?.visibility = View.VISIBLE
            updateScanNfcLayoutConstraint();
        } else {
            hideSpinnerScanNfc()
        }
    }

    /**
     * The logo row sits under the strip only when the strip is visible and at least one of its two
     * choices is visible; otherwise it sits under the pan input. Example: strip VISIBLE but scan
     * and NFC both GONE, so the logos attach to the pan layout and no empty strip separates them.
     */
    internal fun updateScanNfcLayoutConstraint() {
        if (this::rootView.isInitialized) {
            if ((isNfcChoiceVisible || isScanChoiceVisible)
                && spinnerScanNfc != null
                && spinnerScanNfc!!.visibility == View.VISIBLE)
            {
                // brand logo under nfc/scan layout
                ConstraintSet().apply {
                    // clone copies the current constraints of all children, so applyTo changes
                    // only this one top connection and keeps the rest.
                    clone(rootView)
                    connect(
                        R.id.payment_sdk_field_pan_logos_layout,
                        ConstraintSet.TOP,
                        R.id.payment_sdk_spinnerScanNfc,
                        ConstraintSet.BOTTOM,
                        0
                    )
                    applyTo(rootView)
                }
            } else{
                // brand logo under pan layout
                ConstraintSet().apply {
                    clone(rootView)
                    connect(
                        R.id.payment_sdk_field_pan_logos_layout,
                        ConstraintSet.TOP,
                        R.id.payment_sdk_panLinearLayout,
                        ConstraintSet.BOTTOM,
                        0
                    )
                    applyTo(rootView)
                }
            }
        }
    }

    /**
     * The NFC choice is visible only when the integrator enabled it and the device has an adapter;
     * afterPanFocusChangeListenerCalled calls this on each focus gain, so a changed
     * nfcEnabledByIntegrator takes effect then.
     */
    internal fun updateNfcLayoutVisibility() {
        if (this::rootView.isInitialized) {
            if (nfcEnabledByIntegrator && nfcAdapterAvailable) {
                nfcChoiceLayout.visibility = View.VISIBLE
            } else {
                nfcChoiceLayout.visibility = View.GONE
            }
        }

    }

    internal fun requestFocusOnPanRenderer() {
        panRenderer.requestFocus()
    }

    /**
     * Uses the category list when it is non-empty, drops the default brand and any brand drawn
     * with the default card image, maps each brand to its reference brand and removes duplicates,
     * so two variants with one reference brand give a single logo. Each ImageView's tag holds that
     * reference Brand, which highlightLogos reads back.
     */
    private fun addBrandLogos(layout: FlexboxLayout, supportedBrandList: List<Brand>) {
        brandFilteredForCurrentCategory(supportedBrandList)
            .filter { brand -> brand != Brand.getBrand(BrandEnum.DEFAULT) && brand.drawableId != R.drawable.payment_sdk_card_default }
            .map { brand: Brand -> Brand.getReferenceBrand(brand.brandEnum) }
            .distinct()
            .forEach {
                val logo = ImageView(context)
                logo.tag = it
                logo.contentDescription = it.name
                logo.setImageResource(it.drawableId);
                val width: Int = GraphicUtil.getDimension(context, R.dimen.payment_sdk_edition_logo_width)
                val height: Int = GraphicUtil.getDimension(context, R.dimen.payment_sdk_edition_logo_height)
                val layoutParams = LinearLayout.LayoutParams(width, height);
                layoutParams.gravity = Gravity.CENTER;
                // Margins are raw pixel values, unlike the width and height, which come from
                // dimension resources.
                layoutParams.leftMargin = 20;
                layoutParams.rightMargin = 20;
                logo.layoutParams = layoutParams;
                layout.addView(logo)
        }
    }

    /**
     * A non-empty category list replaces the argument entirely; the two lists are not intersected.
     */
    private fun brandFilteredForCurrentCategory(brandList: List<Brand>): List<Brand> {
        return if (brandListForCurrentCategory.isNotEmpty()) {
            brandListForCurrentCategory
        }
        else
        {
            brandList
        }
    }

    fun afterPanFocusChangeListenerCalled(hasFocus: Boolean) {
        // Restarting the count on every focus change means five changes are counted per focus
        // session.
        panTextChangedCount = 0
        if (hasFocus) {
            updateNfcLayoutVisibility()
            showSpinnerScanNfc()
        } else {
            hideSpinnerScanNfc()
        }

    }

    /**
     * Example: after focus is gained, the fifth change hides the strip and the count restarts, so
     * the tenth change hides it again.
     */
    fun afterPanTextChanged(value: Editable?) {
        panTextChangedCount++
        if (panTextChangedCount == 5) {
            panTextChangedCount = 0
            hideSpinnerScanNfc()
        }
    }

    /**
     * Two animations run together for 300 ms: the ValueAnimator moves bottomMargin from 0 to minus
     * the row's height so views below it move up, while the view animator slides it up and fades
     * it out. The view animator starts on its own without start(), and its end action sets GONE.
     * Example: height 120 px gives a margin going from 0 to -120.
     */
    internal fun hideLogos() {
        Handler(Looper.getMainLooper()).post {
            ValueAnimator.ofInt(0, -logosFlexboxLayout.height).apply {
                addUpdateListener {
                    val animatedValue = it.animatedValue as Int
                    val layoutParams = logosFlexboxLayout.layoutParams as ConstraintLayout.LayoutParams
                    layoutParams.bottomMargin = animatedValue
                    logosFlexboxLayout.requestLayout()
                }
                duration = 300
            }.start()
        }
        logosFlexboxLayout.animate()
            .translationY((-logosFlexboxLayout.height.toFloat()))
            .alpha(0f)
            .setDuration(300)
            .withEndAction { logosFlexboxLayout.visibility = View.GONE }
    }

    /**
     * Visibility is restored first so the reverse margin and fade animations are laid out; when
     * alpha is already 1 the row was not hidden and nothing animates.
     */
    internal fun showLogos() {
        logosFlexboxLayout.visibility = View.VISIBLE
        if (logosFlexboxLayout.alpha != 1f) {
            ValueAnimator.ofInt(-logosFlexboxLayout.height, 0).apply {
                addUpdateListener {
                    val animatedValue = it.animatedValue as Int
                    val layoutParams = logosFlexboxLayout.layoutParams as ConstraintLayout.LayoutParams
                    layoutParams.bottomMargin = animatedValue
                    logosFlexboxLayout.requestLayout()
                }
                duration = 300
            }.start()
            logosFlexboxLayout.animate()
                .translationY((0f))
                .alpha(1f)
                .setDuration(300)

        }

    }

    /**
     * Each logo is rebuilt into a Brand from its tag's string and looked up in the distinct
     * detected brands. Missing brands fade to 0.3 and found ones to 1, and only when alpha differs
     * from that target, so a logo already at its target gets no new animation. On cancel, the
     * listener snaps alpha to the target so an interrupted fade does not leave it partly faded.
     */
    internal fun highlightLogos() {
        for (i in 0 until logosFlexboxLayout.childCount) {
            val imageView = logosFlexboxLayout.getChildAt(i) as ImageView
            val containsBrand = panRenderer.detectedBrands
                .distinct()
                .contains(Brand(imageView.tag.toString()))
            if (!containsBrand) {
                if (imageView.alpha != 0.3f) {
                    Handler(Looper.getMainLooper()).post {
                        imageView.animate()
                            .alpha(0.3f)
                            .setDuration(300).setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationCancel(animation: Animator) {
                                    imageView.alpha = 0.3f
                                }
                            }).start()
                    }
                }
            } else {
                if (imageView.alpha != 1f) {
                    Handler(Looper.getMainLooper()).post {
                        imageView.animate()
                            .alpha(1f)
                            .setDuration(300).setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationCancel(animation: Animator) {
                                    imageView.alpha = 1f
                                }
                            }).start()
                    }
                }
            }
        }

    }

    /**
     * Returns every logo to full opacity whatever the detected brands are.
     */
    internal fun clearAllLogos() {
        Handler(Looper.getMainLooper()).post {
            for (i in 0 until logosFlexboxLayout.childCount) {
                val imageView = logosFlexboxLayout.getChildAt(i)
                imageView.animate()
                    .alpha(1f)
                    .setDuration(300).setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationCancel(animation: Animator) {
                            imageView.alpha = 1f
                        }
                    }).start()

            }
        }

    }

    /**
     * panRenderer.unChooseBrand runs before the spinner is filled, and showBrandSpinner then sets
     * currentBrand to the first sorted brand.
     */
    internal fun showBrandChoice(brandPriority: List<Brand>, forceBrand: List<Brand>?) {
        panRenderer.unChooseBrand()
        showHelpButton()
        showBrandSpinner(brandPriority, forceBrand)
    }

    internal fun hideBrandChoice() {
        hideHelpButton()
        hideBrandSpinner()
    }

    private fun showBrandSpinner(
        brandPriority: List<Brand>,
        forceBrand: List<Brand>? = null
    ) {
        // Force brand from card selection view
        if(!forceBrand.isNullOrEmpty())
        {
            // A non-empty forceBrand replaces the detected brands on the renderer, so the spinner
            // and any later highlightLogos call both use it.
            panRenderer.detectedBrands = forceBrand
        }

        val sortedBrands = getSortedBrandList(brandPriority, panRenderer.detectedBrands)

        val brandSelectorAdapter = BrandSelectorAdapter(context, sortedBrands)
        brandSpinner.adapter = brandSelectorAdapter

        // Needs at least one brand; with an empty sorted list this index throws.
        panRenderer.currentBrand = sortedBrands[0]
        setBrandOnBinder(panRenderer.currentBrand)

        // Setting an adapter makes the spinner report its initial selection once. isInit swallows
        // that first callback so BrandSelectionEvent is posted only for later selections, while
        // the binder is still updated every time.
        brandSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            var isInit = true

            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {

                panRenderer.currentBrand = sortedBrands[position]
                setBrandOnBinder(panRenderer.currentBrand)
                if (!isInit) {
                    EventBus.getDefault()
                        .post(BrandSelectionEvent(panRenderer))
                } else {
                    isInit = false
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
        brandSpinner.visibility = View.VISIBLE
        brandSpinnerArrow.visibility = View.VISIBLE
    }
    
    /**
     * Keeps brandPriority's order and only detected brands. Example: priority [A, B, C] with
     * detected [C, A] gives [A, C]; detected [A, D] gives [A], dropping D; detected [D] matches
     * nothing and is returned unchanged. Test cards skip sorting.
     */
    fun getSortedBrandList(brandPriority: List<Brand>, detectedBrands: List<Brand>): List<Brand> {

        // No sort needed for test cards
        if(panRenderer.testCardUsed)
        {
            return detectedBrands
        }

        // Sort brands based on brandPriority
        var sortedBrands = mutableListOf<Brand>()
        brandPriority.forEach {
            if (detectedBrands.contains(it)) {
                sortedBrands.add(it)
            }
        }
        // Return detectedBrands if sortedBrands is empty
        if(sortedBrands.isEmpty())
        {
            return detectedBrands
        }

        return sortedBrands
    }

    private fun hideBrandSpinner() {
        brandSpinner.visibility = View.GONE
        brandSpinnerArrow.visibility = View.GONE
    }

    /**
     * The selection is applied only when the spinner returns a non-null item for the position.
     */
    internal fun setBrandSpinnerSelection(selectedItemPosition: Int) {
        //make sure selectedItemPosition exist on spinner before trying to set it.
        val item = brandSpinner.getItemAtPosition(selectedItemPosition)
        if(item != null)
        {
            brandSpinner.setSelection(selectedItemPosition)
        }
    }

    internal fun getBrandSpinnerSelection() : Int
    {
        return brandSpinner.selectedItemPosition
    }

    private fun showHelpButton() {
        helpPopup.button.visibility = View.VISIBLE
        helpPopup.increaseButtonHitArea(helpPopupLayout)
    }

    private fun hideHelpButton() {
        helpPopup.button.visibility = View.GONE
    }

    /**
     * A null brand leaves the binder as it was; otherwise the binder receives the brand's name
     * string.
     */
    fun setBrandOnBinder(brand: Brand?) {
        brand?.let {
            brandBinder.bind(brand.brandName)
        }
    }

    /**
     * A name that, as a Brand, is not equal to the default brand is bound as-is without changing
     * panRenderer.currentBrand. The default brand instead rebinds currentBrand, undoing an earlier
     * forced name.
     */
    fun forceBrandToSend(brandToSend: String) {
        val brand = Brand(brandToSend)
        if (brand != Brand.getBrand(BrandEnum.DEFAULT)) {
            setBrandOnBinder(brand)
            SdkLogger.debug("Force brand to $brandToSend")
        } else {
            setBrandOnBinder(panRenderer.currentBrand)
            SdkLogger.debug("Reset brand to ${panRenderer.currentBrand?.brandName}")
        }
    }

    /**
     * Changes visibility only; the logo row is re-anchored at the next strip show or hide, not
     * here.
     */
    fun setScanChoiceLayoutVisibility(visible : Boolean)
    {
        if(visible)
        {
            scanChoiceLayout.visibility = View.VISIBLE;
        }
        else
        {
            scanChoiceLayout.visibility = View.GONE;
        }
    }
    /**
     * Like the scan setter, this leaves the logo anchoring as it is, and updateNfcLayoutVisibility
     * overwrites this choice on the next focus gain.
     */
    fun setNfcChoiceLayoutVisibility(visible : Boolean)
    {
        if(visible)
        {
            nfcChoiceLayout.visibility = View.VISIBLE;
        }
        else
        {
            nfcChoiceLayout.visibility = View.GONE;
        }
    }
}
