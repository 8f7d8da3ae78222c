/*
 * Builds and runs a card payment form inside a PaymentDialogFragment from a DNA description. One
 * renderer is created for each visible field of the current card, and each is bound to the shared
 * Payment data; the pay button, brand choice, logos and NFC state follow what the user enters. The
 * dialog must call onDialogShowed first, because it creates panLayoutRenderer, which panRenderer
 * and updateRenderers read. A payment goes through onExecutePayment, then callProcessPayment, then
 * VADClient.processPayment. The 3DS2 and DCC web view callbacks store their result in vadConfig
 * and submit again. handleOnError then either keeps the form open with an error message, or ends
 * the payment, dismisses the dialog and unregisters from the event bus.
 */
package com.ixleria.sdk.engine.paymentForm.generator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import androidx.core.content.ContextCompat
import com.ixleria.sdk.R
import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.callback.LyraResponse
import com.ixleria.sdk.client.VADClient
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.engine.EngineHandlerListener
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.EventReceiver
import com.ixleria.sdk.engine.paymentForm.event.ProcessPaymentEvent
import com.ixleria.sdk.engine.paymentForm.renderer.CVVLayoutRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.BooleanRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.ExpirationDateRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.FirstInstallmentDelayRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.InstallmentsRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.ListRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.PanLayoutRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.PanRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.TextRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.exception.LyraMobException.DetailErrorType
import com.ixleria.sdk.exception.LyraMobException.ErrorType.INVALID_SERVER_RESPONSE
import com.ixleria.sdk.exception.LyraMobException.ErrorType.PAYMENT_CANCELLED
import com.ixleria.sdk.exception.LyraMobException.ErrorType.PAYMENT_REFUSED
import com.ixleria.sdk.exception.LyraMobException.ErrorType.SERVER_TIMEOUT_ERROR
import com.ixleria.sdk.exception.LyraMobException.ErrorType.UNEXPECTED_ERROR
import com.ixleria.sdk.exception.LyraMobException.ErrorType.UNKNOWN_ORDER_STATUS
import com.ixleria.sdk.manager.dna.DNAParserConstant
import com.ixleria.sdk.manager.nfc.LyraNfcManager
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.model.Payment
import com.ixleria.sdk.model.dna.Card
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.dna.Field.Type
import com.ixleria.sdk.model.enum_.ProcessPaymentStatus
import com.ixleria.sdk.util.DNAUtil
import com.ixleria.sdk.util.ErrorTracker
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.SdkLogger
import com.ixleria.sdk.view.PaymentDialogFragment
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * Receives dialog events through PaymentFormGeneratorListener and web view results through
 * WebViewCallback; dialogFragment must be assigned before any of those callbacks arrive, since
 * nearly every one dereferences it.
 */
abstract class PaymentFormGenerator(
    internal val dna: DNA,
    var lyraHandler: LyraHandler,
    private val vadConfig: VADConfig,
    internal val engineHandlerListener: EngineHandlerListener
) : PaymentFormGeneratorListener, WebViewCallback {
    /**
     * Ordered list of the active field renderers, with the PAN renderer first. This order drives
     * focusNextView, and isValid requires every entry to be valid.
     */
    internal val fieldRendererList = mutableListOf<AbstractRenderer>()

    //DATA: represent the user payment information enter in the fields
    internal var data = Payment()

    /**
     * Client that sends the filtered payment data to the server in callProcessPayment.
     */
    private val vadClient = VADClient()

    /**
     * True from saveState until the end of restoreState; while set, clearData keeps field values
     * and onDialogShowed does not autofocus the PAN.
     */
    private var restoreStateRunning = false

    /**
     * These three flags are written to the Bundle in saveState and replayed through handleBrand,
     * handleLogos and the error-status branch of restoreState.
     */
    private var isBrandSelected = false
    private var isHighlighted = false
    /**
     * Set by clearFields when an error leaves the form open; it is passed to
     * dialogFragment.handlePayButton and restored only if the error message was still visible.
     */
    private var atLeastOneProcessPaymentErrorReached = false

    /**
     * Created once in startEventBus and reused, so stopEventBus unregisters the same instance that
     * was registered.
     */
    private var eventReceiver: EventReceiver? = null

    /**
     * Stays null while vadConfig.nfcEnabled is false, and every NFC call on it then does nothing.
     */
    private var nfcManager: LyraNfcManager? = null
    /**
     * View id captured in onFragmentPaused and written by saveState; NO_ID when no field had
     * focus.
     */
    private var presentViewWithFocus = View.NO_ID

    // provided by subclasses, used to build the pan renderer
    abstract fun getPanField(): Field

    /**
     * Registration happens at construction, so the instance receives bus events until stopEventBus
     * runs on one of the ending paths.
     */
    init {
        startEventBus()
    }

    lateinit var dialogFragment: PaymentDialogFragment

    /**
     * Casts the field renderer of panLayoutRenderer on every read; reading it before
     * displayPanOnStart has assigned panLayoutRenderer throws for the uninitialized lateinit.
     */
    internal val panRenderer
        get() = panLayoutRenderer.fieldRenderer as PanRenderer

    internal lateinit var panLayoutRenderer: PanLayoutRenderer

    /**
     * Non-null only while the current card has a FIRST_INSTALLMENTS_DELAY field; the installment
     * bus events go to it.
     */
    private var firstInstallmentDelayRenderer: FirstInstallmentDelayRenderer? = null
    /**
     * Non-null only while the current card has a visible CVV field; handleFullForm and
     * afterCardDataFilled use it.
     */
    private var cvvLayoutRenderer: CVVLayoutRenderer? = null

    /**
     * Follows NFC being switched on or off in system settings while the dialog is resumed;
     * registered in onFragmentResumed and unregistered in onFragmentPaused.
     */
    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent!!.action == NfcAdapter.ACTION_ADAPTER_STATE_CHANGED) {
                val state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)
                when (state) {
                    // Pausing on STATE_OFF and re-activating on STATE_ON keeps the reader matched
                    // to the adapter; the transitional TURNING states change only the layout
                    // refresh below.
                    NfcAdapter.STATE_OFF -> nfcManager?.onPause()
                    NfcAdapter.STATE_ON -> activateNfcManager()
                }
                // Runs for every adapter state, so a visible NFC layout switches between the "tap
                // your card" and "please activate" prompts.
                updateNfcLayoutContent()
            }
        }
    }

    //** LIFE CYCLE

    override fun saveState(outState: Bundle) {
        // Raised before the Bundle is written so that the clearData calls made while the activity
        // is recreated keep the entered values; restoreState lowers it again.
        restoreStateRunning = true

        outState.putSerializable("isFullFormDisplayed", dialogFragment.isFullFormDisplayed)
        outState.putSerializable("isBrandSelected", isBrandSelected)
        outState.putSerializable("isHighlighted", isHighlighted)
        outState.putSerializable(
            "atLeastOneProcessPaymentErrorReached",
            atLeastOneProcessPaymentErrorReached && dialogFragment.isErrorStatusMessageVisible()
        )
        outState.putSerializable("brandSpinnerSelection", panLayoutRenderer.getBrandSpinnerSelection())
        outState.putSerializable("setStatusMessage", dialogFragment.getErrorStatusMessage())

        // Uses the id captured in onFragmentPaused, because by now the hidden dialog has lost its
        // focus.
        outState.putInt("viewWithFocus", presentViewWithFocus)

        // Stores errors as a JSON object keyed by field name, for example {"cvv":"Invalid field"};
        // renderers whose error is null are left out.
        var errorJSONObject = JSONObject()
        fieldRendererList.forEach {
            it.error?.let { _ ->
                errorJSONObject.put(it.field.name, it.error.toString())
            }
        }
        outState.putString("validationErrors", errorJSONObject.toString())
    }

    override fun restoreState(outState: Bundle) {
        // Disable autoValidation while restoring state
        panRenderer.autoValidationActivated = false
        // optString gives "" for a missing key, so the PAN text is pushed back only when one was
        // entered; setTextOnPanRenderer also refreshes its error status.
        if (data.optString("pan") != "") setTextOnPanRenderer(data.getString("pan"))

        // Passes requestFocus as false so that restoring the layout does not move focus; the saved
        // focus is applied near the end instead.
        handleFullForm(outState.getBoolean("isFullFormDisplayed"), false)
        handleLogos(outState.getBoolean("isHighlighted"))
        handleBrand(outState.getBoolean("isBrandSelected"))
        // reset brandSpinner selection
        panLayoutRenderer.setBrandSpinnerSelection(outState.getInt("brandSpinnerSelection", AdapterView.INVALID_POSITION))
        // When the flag is set, the pay button and the saved error text are shown again in the
        // error text color.
        atLeastOneProcessPaymentErrorReached = outState.getBoolean("atLeastOneProcessPaymentErrorReached")
        if (atLeastOneProcessPaymentErrorReached) {
            dialogFragment.showPayButton()
            dialogFragment.setErrorStatusMessageVisible(true)
            dialogFragment.setErrorStatusMessage(
                outState.getSerializable("setStatusMessage") as String,
                ContextCompat.getColor(dialogFragment.fragmentContext,
                    R.color.payment_sdk_statusMessage_error_text_color
                )
            )
        }
        // Recomputed only after the full-form, brand and error flags are back, because the
        // dialog's decision depends on all three.
        handlePayButton()

        val errorJSONObject = JSONObject(outState.getString("validationErrors"))
        fieldRendererList.forEach {
            // An empty string counts as no error, so only the fields saved with a message get one
            // again.
            if (errorJSONObject.optString(it.field.name) != "") it.error = errorJSONObject.optString(it.field.name)
        }
        val savedViewWithFocus = outState.getInt("viewWithFocus")
        // The check for a value above zero skips NO_ID (-1) as well as 0, which getInt returns for
        // a missing key.
        if (savedViewWithFocus > 0) dialogFragment.setFocusOnView(savedViewWithFocus)
        // Auto-validation comes back on only after all values and errors are restored, so the
        // restored text does not trigger validation partway through.
        panRenderer.autoValidationActivated = true

        restoreStateRunning = false
    }

    private fun startEventBus() {
        if (eventReceiver == null) eventReceiver = EventReceiver(this)
        // Registers the single receiver on the default EventBus.
        EventBus.getDefault().register(eventReceiver)
    }

    internal fun stopEventBus() {
        // Does nothing if startEventBus never created a receiver.
        if (eventReceiver != null) EventBus.getDefault().unregister(eventReceiver)
    }

    internal fun onProcessPaymentStatusChanged(processPaymentStatus: ProcessPaymentStatus) {
        dialogFragment.onProcessPaymentStatusChanged(processPaymentStatus)
    }

    /**
     * Creates the NFC manager on first use with the dialog fragment and then resumes it; when NFC
     * is off in the SDK options it only logs, and nfcManager stays null.
     */
    private fun activateNfcManager() {
        if (!vadConfig.nfcEnabled) {
            SdkLogger.info("NFC not activated on SDK options")
        } else {
            if (nfcManager == null) {
                nfcManager = LyraNfcManager(dialogFragment)
            }
            nfcManager?.onResume()
        }
    }

    override fun onFragmentPaused() {
        // Read here: the dialog is hidden, which clears its focus, before the state is saved.
        presentViewWithFocus = fieldRendererList.firstOrNull { it.view.hasFocus() }?.view?.id ?: View.NO_ID
        // Pausing NFC and unregistering the receiver here mirror the activation and registration
        // in onFragmentResumed.
        nfcManager?.onPause()
        dialogFragment.activity?.unregisterReceiver(broadCastReceiver)
    }

    override fun onFragmentResumed() {
        // SDK nfc activate booleen & smart phone compatibility
        val isReadingCardReady = vadConfig.nfcEnabled && NfcAdapter.getDefaultAdapter(dialogFragment.context) != null
        // Activating NFC button
        dialogFragment.setNfcButtonVisibility(isReadingCardReady)
        // activate NFC management
        activateNfcManager()
        // reset NFC layout content
        updateNfcLayoutContent()
        // Registered after the first layout update; from then on adapter changes refresh the
        // layout through broadCastReceiver.
        dialogFragment.activity?.registerReceiver(broadCastReceiver, IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED))
    }

    /**
     * Called from [onFragmentResumed] and [broadCastReceiver]
     */
    private fun updateNfcLayoutContent() {
        // Refreshes only a layout that is already showing; otherwise the NFC layout is left
        // hidden.
        if (dialogFragment.isNfcLayoutDisplayed()) onNfcLayoutClicked()
    }

    internal fun onNfcLayoutClicked() {
        // Picks the prompt from the adapter's current state; when nfcManager is null the layout is
        // not changed.
        nfcManager?.let { if (it.isNfcEnabled()) dialogFragment.displayTapYourCardNfcLayout() else dialogFragment.displayPleaseActivateNfcLayout() }
    }

    internal fun onOpenScanCard() {
        dialogFragment.openScanActivity()
    }

    //** GENERIC METHODS: used by external and internal interfaces methods
    private fun displayErrorOnField(fieldInError: String) {
        // Marks only the first renderer whose field name matches; no match does nothing, and if
        // the fragment has no context the error becomes null.
        fieldRendererList.firstOrNull { it.field.name == fieldInError }.let {
            it?.error = dialogFragment.context?.resources?.getString(R.string.payment_sdk_invalid_field_error)
        }
    }

    /**
     * Removes the values of every field except the PAN from the shared data, so a brand or card
     * change does not send stale values; this is skipped during a state restore.
     */
    fun clearData() {
        if (!restoreStateRunning) {
            fieldRendererList.filter { it !is PanRenderer }.forEach {
                data.remove(it.field.name)
            }
        }
    }

    /**
     * Uses the DNA card whose brand name matches the PAN's current brand, and otherwise the
     * DEFAULT card; first throws if the DNA has no DEFAULT card.
     */
    internal open fun getCurrentCard(): Card {
        return dna.cardList.firstOrNull { it.brand.brandName == panRenderer.currentBrand.brandName }
            ?: dna.cardList.first { it.brand.brandName == BrandEnum.DEFAULT.name }
    }

    /**
     * requestFocus defaults to true; restoreState passes false.
     */
    internal fun handleFullForm(isFullFormDisplayed: Boolean, requestFocus: Boolean = true) {
        dialogFragment.handleFullForm(isFullFormDisplayed, requestFocus, fieldRendererList, cvvLayoutRenderer)
    }

    /**
     * Rebuilds the renderer list: the PAN renderer first, then one renderer for each visible
     * non-PAN field of the card, in DNA order. A non-null forceBrand replaces the card chosen by
     * the current brand, and first throws if that brand has no card in the DNA.
     */
    internal open fun updateRenderers(forceBrand: Brand? = null) {
        var card = getCurrentCard()
        forceBrand?.let { card = dna.cardList.first { dnaCard: Card -> dnaCard.brand.brandName == it.brandName } }
        fieldRendererList.clear()
        // Cleared so that CVV and installment-delay renderers from the previous card are not used
        // by handleFullForm, afterCardDataFilled or the bus events.
        cvvLayoutRenderer = null
        firstInstallmentDelayRenderer = null
        fieldRendererList.add(panRenderer)
        card.fieldList.forEach {
            if (it.type != Type.PAN) {
                if (!it.isHidden) {
                    // Each Binder ties a renderer's value to one key of the shared data, so values
                    // survive the rebuild when the same field name comes back.
                    val binder = Binder(data, it.name)
                    when (it.type) {
                        Type.EXPIRY_DATE -> fieldRendererList.add(
                            ExpirationDateRenderer(dialogFragment.fragmentContext,
                                binder,
                                it,
                                dialogFragment.requireActivity().supportFragmentManager)
                        )
                        Type.CVV -> {
                            cvvLayoutRenderer =
                                CVVLayoutRenderer(
                                    dialogFragment.fragmentContext,
                                    binder,
                                    it
                                ).also { view -> view.cvvRenderer.cardBrand = panRenderer.currentBrand }
                            // The list holds the inner CVV field renderer for validation and
                            // focus, while the layout is kept in cvvLayoutRenderer for
                            // handleFullForm.
                            fieldRendererList.add(cvvLayoutRenderer!!.fieldRenderer)
                        }
                        Type.INSTALLMENTS -> fieldRendererList.add(
                            InstallmentsRenderer(
                                dialogFragment.fragmentContext,
                                binder,
                                it,
                                dna.currency,
                                data.optString("pan")
                            )
                        )
                        Type.FIRST_INSTALLMENTS_DELAY -> {
                            firstInstallmentDelayRenderer = FirstInstallmentDelayRenderer(
                                dialogFragment.fragmentContext,
                                binder,
                                it,
                                data.optString("pan")
                            )
                            fieldRendererList.add(firstInstallmentDelayRenderer!!)
                        }
                        Type.BOOLEAN -> fieldRendererList.add(
                            BooleanRenderer(
                                dialogFragment.fragmentContext,
                                binder,
                                it
                            )
                        )
                        Type.LIST -> fieldRendererList.add(
                            ListRenderer(
                                dialogFragment.fragmentContext,
                                binder,
                                it
                            )
                        )
                        Type.TEXT -> fieldRendererList.add(
                            TextRenderer(
                                dialogFragment.fragmentContext,
                                binder,
                                it
                            )
                        )
                        else -> SdkLogger.warning(
                            "A field of type ${it.type} is ignored by updateRenderers"
                        )
                    }
                } else {
                    // A hidden field adds no renderer and removes any renderer already in the
                    // rebuilt list under the same name.
                    fieldRendererList
                        .firstOrNull { fieldRenderer -> fieldRenderer.field.name == it.name }
                        ?.let { fieldRenderer -> fieldRendererList.remove(fieldRenderer) }
                }
            }
        }

        fieldRendererList.forEach {
            // Rules are looked up again for each field from the brand currently detected on the
            // PAN, not from a forced brand.
            val rulesForNow = DNAUtil.getRules(dna, panRenderer.currentBrand, it.field.name)
            it.updateRules(rulesForNow)
        }
    }

    private fun clearFields() {
        // Raising the flag here puts the pay button into its after-error state through
        // handlePayButton.
        atLeastOneProcessPaymentErrorReached = true
        fieldRendererList.forEach { it.cleanOnError() }
    }

    /**
     * With selectBrand true, a brand list with at least two entries in the DNA priority list shows
     * a choice; otherwise the first brand is bound directly. For example, detected brands [A, B]
     * with priority [A, B] show the choice, while [A] alone binds A. With selectBrand false, the
     * choice and the brand are cleared and the logos come back.
     */
    fun handleBrand(selectBrand: Boolean, forceBrand: List<Brand>? = null) {
        if (selectBrand) {
            panLayoutRenderer.hideLogos()
            val brandList = forceBrand ?: panRenderer.detectedBrands
            if(isBrandChoicePossible(brandList)) {
                // brandPriority is non-null here because isBrandChoicePossible returns false when
                // it is null.
                panLayoutRenderer.showBrandChoice(dna.brandPriority!!, forceBrand = forceBrand)
            } else {
                panLayoutRenderer.hideBrandChoice()
                panLayoutRenderer.setBrandOnBinder(brandList.firstOrNull())
                // Chooses the first forced brand that has a DNA card; with no forceBrand this
                // passes null.
                panRenderer.chooseBrand(forceBrand?.firstOrNull { dna.cardList.any { aCard -> aCard.brand.brandName == it.brandName } })
            }
            isBrandSelected = true
        } else {
            panRenderer.unChooseBrand()
            panLayoutRenderer.showLogos()
            panLayoutRenderer.hideBrandChoice()
            isBrandSelected = false
        }
    }

    /**
     * Counts the brands that also appear in the priority list, so brands missing from it never
     * open a choice; a null or empty priority list always gives false.
     */
    private fun isBrandChoicePossible(detectedBrands : List<Brand>): Boolean {
        if (this.dna.brandPriority == null || this.dna.brandPriority!!.isEmpty()) {
            return false
        } else {
            return detectedBrands.filter { this.dna.brandPriority!!.contains(it) }.size > 1
        }
    }

    fun handleLogos(isHighlight: Boolean) {
        if (isHighlight) {
            panLayoutRenderer.highlightLogos()
            isHighlighted = true
        } else {
            panLayoutRenderer.clearAllLogos()
            isHighlighted = false
        }
    }

    /**
     * Creates the PAN layout, bound to the "pan" key with PanBinderMethod and to the "brand" key,
     * and shows it in the dialog; updateRenderers later clears the list and adds the same PAN
     * renderer again.
     */
    private fun displayPanOnStart(focusOnPan: Boolean) {
        val panValueBinder = Binder(data, "pan", PanBinderMethod())
        val panField = getPanField()
        panLayoutRenderer = PanLayoutRenderer(
            dialogFragment.fragmentContext,
            panField,
            panValueBinder,
            Binder(data, "brand"),
            DNAUtil.getBrandNameList(dna),
            dna.testCards,
            dna.brandsForActiveCategory.toList(),
            isTestMode()
        )
        fieldRendererList.add(panLayoutRenderer.fieldRenderer)
        // Passes the SDK NFC option to the PAN layout.
        panLayoutRenderer.nfcEnabledByIntegrator = vadConfig.nfcEnabled
        dialogFragment.displayPanRenderer(panLayoutRenderer)
        if (focusOnPan) panLayoutRenderer.requestFocusOnPanRenderer()
    }

    internal fun setTextOnPanRenderer(text: String) {
        // Writing into the EditText goes through the renderer's own binding; updateErrorStatus
        // then shows the error state for the new text at once.
        panRenderer.view.editText!!.setText(text)
        panRenderer.updateErrorStatus()
    }

    private fun isTestMode(): Boolean {
        // Exact, case-sensitive match on "TEST"; it controls whether the PAN layout gets test
        // mode.
        return dna.mode == "TEST"
    }

    /**
     * Walks the enabled renderers in list order and focuses the first enabled one after the
     * focused one. Disabled renderers are skipped, so [PAN focused, expiry disabled, CVV] moves
     * focus to the CVV; nothing happens when the last renderer or no renderer has focus.
     */
    internal fun focusNextView() {
        var shouldFocusOnNextView = false
        for (field in fieldRendererList) {
            if (field.view.isEnabled) {
                if (shouldFocusOnNextView) {
                    field.setFocus()
                    break
                }
                if (field.view.hasFocus()) shouldFocusOnNextView = true
            }
        }
    }

    internal fun forceBrandToSend(brandToSend: String) {
        panLayoutRenderer.forceBrandToSend(brandToSend)
    }

    fun handlePayButton() {
        // The dialog decides the button's state from whether the full form is shown, overall
        // validity and the error flag.
        dialogFragment.handlePayButton(
            dialogFragment.isFullFormDisplayed,
            isValid(),
            atLeastOneProcessPaymentErrorReached
        )
    }

    internal val isPayButtonVisible: Boolean
        get() = dialogFragment.payBtn.visibility == View.VISIBLE

    internal fun isValid(): Boolean {
        // all returns true for an empty list.
        return fieldRendererList.all { it.isValid() }
    }

    //** IMPLEMENT PaymentFormGeneratorListener METHODS: all external interfaces methods implementation
    override fun onDeviceInformation(deviceInformation: JSONObject) {
        // Stored in vadConfig, which is sent with each processPayment call.
        vadConfig.setDeviceInfo(deviceInformation)
    }

    override fun onDialogShowed() {
        // Restoring skips the PAN autofocus so that restoreState can put back the saved focus.
        if (restoreStateRunning) {
            // If restoring activity we don't autofocus pan
            displayPanOnStart(false)
        } else {
            displayPanOnStart(true)
        }
        // Must follow displayPanOnStart, since updateRenderers reads panRenderer.
        updateRenderers()
        // Activating or not scanCard, for this, check presence of scanCard library in gradle file
        // and setting enable by vadConfig
        try {
            // The lookup only tests whether the scan library class is on the classpath; the button
            // also needs vadConfig.scanEnabled.
            Class.forName("cards.pay.paycardsrecognizer.sdk.ScanCardIntent")
            if (vadConfig.scanEnabled) dialogFragment.setScanButtonVisibility(true)
            else dialogFragment.setScanButtonVisibility(false)
        } catch (e: ClassNotFoundException) {
            SdkLogger.warning("Add paycardsrecognizer library on your gradle file to activate this feature")
            dialogFragment.setScanButtonVisibility(false)
        }
        // Null or blank custom labels leave the dialog's default text.
        vadConfig.customPayButtonLabel.also { if (!it.isNullOrBlank()) dialogFragment.changePayButtonLabel(it) }
        vadConfig.customHeaderLabel.also { if (!it.isNullOrBlank()) dialogFragment.changeHeaderLabel(it) }
        vadConfig.customPopupLabel.also { if (!it.isNullOrBlank()) dialogFragment.changePopupLabel(it) }
    }

    override fun onPaymentCancelSelected() {
        // Notifies the engine and stops bus events; this method does not dismiss the dialog.
        engineHandlerListener.onPaymentCanceled()
        stopEventBus()
    }

    override fun afterCardDataFilled() {
        // Focus the expiration date if invalid, otherwise the CVV if invalid
        val expirationDateRenderer = fieldRendererList.firstOrNull { it is ExpirationDateRenderer }
        if (expirationDateRenderer != null && !expirationDateRenderer.isValid()) {
            dialogFragment.setFocusOnView(expirationDateRenderer.view.id)
        } else {
            // Reached when the expiry date is valid or absent; the CVV gets focus only if it is
            // present and invalid.
            cvvLayoutRenderer?.also {
                if (!it.cvvRenderer.isValid()) dialogFragment.setFocusOnView(it.cvvRenderer.view.id)
            }
        }
    }

    // EVENT BUS:
    fun onWithoutInstallmentSelectedEvent() {
        // Does nothing when the current card has no first-installment-delay field.
        firstInstallmentDelayRenderer?.noInstallmentSelected()
    }

    fun onWithInstallmentSelectedEvent() {
        firstInstallmentDelayRenderer?.anInstallmentIsSelected()
    }

    override fun onExecutePayment() {
        // Payment starts only when the hide animation ends, and is skipped if the fragment has
        // lost its context by then.
        dialogFragment.hideErrorStatusLayoutWithAnimation {
            dialogFragment.context?.let {
                callProcessPayment(dialogFragment.requireContext())
            }
        }
    }

    /**
     * Called interfaces methods For "3DS2 and DCC" functionality
     */
    // Result of 3DS2 open in webView
    override fun onWebViewSuccess(instruction: String) {
        // Hides the web view and sends STOP, then stores the 3DS2 result for the next request and
        // submits the payment again.
        onWebviewVisible(false)
        vadConfig.setInstructionResult(JSONObject(instruction))
        onExecutePayment()
    }

    override fun onWebViewError(webViewErrorResult: String, instruction: String?) {
        onWebviewVisible(false)
        // An error on a test instruction only hides the web view and leaves the form open. Any
        // other error, or one without an instruction, ends the payment with UNEXPECTED_ERROR.
        if (instruction == null || !isTestInstruction(instruction)) {
            // Sends STOP, reports the failure to ErrorTracker, gives UNEXPECTED_ERROR to the
            // integrator, then finishes, dismisses and unregisters.
            onProcessPaymentStatusChanged(ProcessPaymentStatus.STOP)
            ErrorTracker.send(javaClass, "3DS2 authentication JS library failed unexpectedly: $webViewErrorResult")
            lyraHandler.onError(LyraException(UNEXPECTED_ERROR.errorCode, UNEXPECTED_ERROR.errorMessage))
            engineHandlerListener.onPaymentFinish()
            dialogFragment.dismissDialog()
            stopEventBus()
        }
    }

    // Result of DCC choice in webView
    override fun onDccChoiceSuccess(dccChoice: String) {
        onWebviewVisible(false)
        // The DCC choice is stored as the redirect result and the payment is submitted again.
        vadConfig.setRedirectResult(JSONObject(dccChoice))
        onExecutePayment()
    }

    override fun onRedirectError(answer: String) {
        onWebviewVisible(false)
        dialogFragment.context?.let {
            // Restores the orientation that callProcessPayment locked before showing the error.
            GraphicUtil.restoreScreenOrientation(dialogFragment.requireContext())
        }
        // handleOnError decides from this code whether the form stays open.
        handleOnError(LyraException(UNEXPECTED_ERROR.errorCode, UNEXPECTED_ERROR.errorMessage))
    }

    override fun onDccChoiceCancel() {
        onWebviewVisible(false)
        dialogFragment.context?.let {
            GraphicUtil.restoreScreenOrientation(dialogFragment.requireContext())
        }
        // Cancelling DCC hides the error message and leaves the form open; the payment is not
        // submitted again.
        dialogFragment.setErrorStatusMessageVisible(false)
    }

    override fun onReceiptClosed(response: String) {
        onWebviewVisible(false)
        dialogFragment.context?.let {
            GraphicUtil.restoreScreenOrientation(dialogFragment.requireContext())
        }
        // The dialog is finished and dismissed before the response is parsed, so a parse failure
        // reaches the integrator only through onError.
        engineHandlerListener.onPaymentFinish()
        dialogFragment.dismissDialog()
        stopEventBus()
        try {
            // The response must be a JSON object with an "answer" object; VADClient.modifyAnswer
            // changes it before it goes to onSuccess.
            val answer = JSONObject(response).getJSONObject("answer")
            lyraHandler.onSuccess(LyraResponse(VADClient.modifyAnswer(answer).toString()))
        } catch (e: Exception) {
            // Any parse failure is reported as UNEXPECTED_ERROR, with the exception as its cause.
            lyraHandler.onError(LyraException(UNEXPECTED_ERROR.errorCode, null, null, null, e))
        }
    }

    /**
     * Returns true only for JSON with "isTesting" true; null, malformed JSON or a missing key
     * gives false. For example, {"isTesting":true} returns true and {} returns false.
     */
    private fun isTestInstruction(instruction: String?) =
        if (instruction != null) {
            try {
                JSONObject(instruction).optBoolean("isTesting")
            } catch (e: JSONException) {
                false
            }
        } else {
            false
        }

    override fun onWebviewVisible(visible: Boolean) {
        // Posted to the main looper so that the view change runs on the main thread, whatever
        // thread calls this.
        Handler(Looper.getMainLooper()).post {
            dialogFragment.setWebViewVisibility(visible)
        }
        // STOP is sent at once, without waiting for the posted visibility change.
        onProcessPaymentStatusChanged(ProcessPaymentStatus.STOP)
    }

    //** INTERNAL PAYMENT: sendData and call merchant
    internal fun callProcessPayment(context: Context) {
        // first check connectivity
        if (!GraphicUtil.hasConnectivity(context)) {
            // Returns before the running state, keyboard and orientation lock are touched, so the
            // form stays usable.
            handleOnError(LyraMobException(LyraMobException.ErrorType.NO_NETWORK))
            return
        }
        // Marks the payment as running, closes the keyboard and locks the orientation; the web
        // view and error callbacks restore the orientation.
        engineHandlerListener.setCurrentState(EngineHandler.CurrentState.PAYMENT_RUNNING)
        GraphicUtil.closeSoftKeyboard(dialogFragment.paymentFormLayout)
        GraphicUtil.lockScreenOrientation(context)
        // These mutable holders are shared with the callback so that it can keep the
        // restricted-brand, 3DS2 and DCC flags across its own calls.
        val isPaymentWithRestrictedBrand = Ref.BooleanRef()
        val is3DS2Verification = Ref.BooleanRef()
        val isDccChoiceOnGoing = Ref.BooleanRef()
        // START is sent on the bus before the request; the EventReceiver registered in init
        // receives it.
        EventBus.getDefault().post(ProcessPaymentEvent(ProcessPaymentStatus.START))
        // The data goes through filterPaymentData first, and the callback gets this generator so
        // that it can call back into it, for example handleOnError.
        vadClient.processPayment(filterPaymentData(data), vadConfig, ProcessPaymentCallback(isPaymentWithRestrictedBrand, is3DS2Verification, isDccChoiceOnGoing, this, context))
    }

    /**
     * Hook for subclasses; by default the same Payment object is sent unchanged.
     */
    internal open fun filterPaymentData(paymentData: Payment) = paymentData

    internal fun handleOnError(exception: LyraException, content: String? = null) {
        // Clears vadConfig and shows the error status layout on both paths.
        vadConfig.clean()
        dialogFragment.displayErrorStatusLayout()
        // Listed codes end the payment and hand the error to the integrator, while any other code
        // keeps the form open. For example, "PSP_108" or any "INT_" code closes the dialog, while
        // "PSP_002" clears the fields and shows the message.
        val isErrorOnPspFromMerchantBackEnd = exception.errorCode == PAYMENT_REFUSED.errorCode
                || exception.errorCode == PAYMENT_CANCELLED.errorCode
                || exception.errorCode == SERVER_TIMEOUT_ERROR.errorCode
                || exception.errorCode == INVALID_SERVER_RESPONSE.errorCode
                || exception.errorCode == UNKNOWN_ORDER_STATUS.errorCode
                || exception.detailErrorCode == DetailErrorType.DOMAIN_HOST_NOT_EXIST.detailErrorCode
                || exception.detailErrorCode == DetailErrorType.DOMAIN_HOST_NOT_SECURE.detailErrorCode
                || exception.errorCode == "PSP_108"
                || exception.errorCode.startsWith("INT_")
        if (!isErrorOnPspFromMerchantBackEnd) {
            // Sets the state back to not running so that the user can pay again.
            engineHandlerListener.setCurrentState(EngineHandler.CurrentState.PAYMENT_NOT_RUNNING)

            // For PSP_002, takes the first supported field whose name follows ": " in the detail
            // message; for example, a message ending ": cvv" picks cvv.
            val fieldInErrorList = exception.takeIf { it.errorCode == "PSP_002" }
                ?.let { DNAParserConstant.SUPPORTED_FIELD_LIST.firstOrNull { aField -> exception.detailErrorMessage.contains(": $aField") } }
            clearFields()

            // The field error is set after clearFields has run on every renderer.
            fieldInErrorList?.also { displayErrorOnField(it) }

            // The message is shown with the error code and the configuration mode.
            dialogFragment.displayErrorStatusMessage(exception.errorMessage, exception.errorCode, vadConfig.mode)
        } else {
            engineHandlerListener.onPaymentFinish()
            dialogFragment.dismissDialog()
            stopEventBus()
            // The response text goes to the integrator only when it is not blank; otherwise
            // onError gets null.
            lyraHandler.onError(exception, if (!content.isNullOrBlank()) LyraResponse(content) else null)
            // Only "INT_" errors are also sent to the error tracker, with the exception attached.
            if (exception.errorCode.startsWith("INT_")) ErrorTracker.send(
                PaymentFormGenerator::class.java,
                "An internal error has occurred when calling processPayment: ",
                null,
                null,
                exception
            )
        }
    }
}
