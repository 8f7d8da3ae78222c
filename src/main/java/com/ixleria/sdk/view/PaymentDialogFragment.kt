/*
 * Shows a full-screen payment dialog that builds the card form, passes user actions to a
 * PaymentFormGeneratorListener, and switches between loading, error, NFC and web (3DS, redirect,
 * receipt) states. onViewCreated fills the header from dna, creates the pay button, then builds a
 * root LinearLayout holding the form, the registration area, the pay button, the error status and,
 * in TEST mode, a test card button, and places it in the scroll view. After that the listener
 * drives the form through handleFullForm, handlePayButton, displayPanRenderer and the status
 * methods, while the fragment reports pause, resume, saved state, cancel, back presses and pay
 * clicks back to it. The instance is retained across configuration changes, so its fields,
 * including the in-progress flag, outlive the view binding, which is only valid between
 * onCreateView and onDestroyView. Card scanning runs as a separate activity whose result arrives
 * in onActivityResult and becomes autofill data for the listener.
 */
package com.ixleria.sdk.view

import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import cards.pay.paycardsrecognizer.sdk.Card
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.R
import com.ixleria.sdk.databinding.PaymentSdkPaymentDialogBinding
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.engine.paymentForm.event.ProcessPaymentEvent
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormCardGeneratorListener
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormGeneratorListener
import com.ixleria.sdk.engine.paymentForm.generator.WebViewCallback
import com.ixleria.sdk.engine.paymentForm.renderer.BooleanRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.CVVLayoutRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.CVVRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.ExpirationDateRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.PanLayoutRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.PanRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.core.TestCardListener
import com.ixleria.sdk.engine.paymentForm.renderer.core.TestCardPopup
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.enum_.ProcessPaymentStatus
import com.ixleria.sdk.model.testCard.TestCard
import com.ixleria.sdk.util.CurrencyUtil
import com.ixleria.sdk.util.DNAUtil
import com.ixleria.sdk.util.ErrorTracker
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.setSafeOnClickListener

import io.sentry.SentryLevel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.roundToInt

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

open class PaymentDialogFragment : DialogFragment(), FragmentCallback {

    /**
     * Themed wrapper around the activity, created in onCreateView; every view this fragment builds
     * by hand is inflated or constructed with it so that it picks up the SDK or host theme.
     */
    internal lateinit var fragmentContext: Context
    /**
     * Receives every form, lifecycle and payment event from this dialog; each call site uses a
     * safe call, so with no listener set those events are dropped.
     */
    internal var paymentFormGeneratorListener: PaymentFormGeneratorListener? = null
    /**
     * True once handleFullForm has expanded the form past the card number field; handleFullForm
     * checks it so that a collapse request only acts on an expanded form.
     */
    internal var isFullFormDisplayed = false
    /**
     * Set while the loading panel is shown for a START status and cleared on STOP; because the
     * instance is retained, it survives rotation and onViewCreated reads it to restore the panel.
     */
    private var processPaymentInProgress = false
    internal lateinit var rootPaymentLayout: ViewGroup
    internal lateinit var paymentFormLayout: ViewGroup
    private var panLayoutRenderer: PanLayoutRenderer? = null
    private lateinit var registrationLayout: ViewGroup
    private lateinit var errorStatusMessage: ViewGroup
    internal lateinit var payBtn: Button
    internal var displayTestButton = false
    private var customPopupLabel: String? = null

    /**
     * Looks the label up in the loading panel on each access; when the view is gone, writes go to
     * a new detached TextView, so setLoadingStatusMessage does not fail after onDestroyView.
     */
    private val loadingStatusTextView: TextView
        get() = if (_binding != null) binding.loadingPanel.findViewById<TextView>(R.id.loadingText) else TextView(context)

    internal lateinit var dna: DNA

    private var _binding: PaymentSdkPaymentDialogBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; code that can run outside that window
     * checks _binding first.
     */
    val binding get() = _binding!!

    private fun setLoadingStatusMessage(text: String) {
        loadingStatusTextView.text = text
    }

    internal open fun afterInit() {}

    /**
     * Runs the afterInit hook during construction, so a subclass can act before any lifecycle
     * callback.
     */
    init {
        afterInit()
    }

    /**
     * Must run after initErrorStatusLayout. A blank message is replaced by the general error text
     * plus "please try again", which covers the empty string that calculateStatusMessage can
     * return.
     */
    internal fun setErrorStatusMessage(errorStatusMessageString: String, textColor: Int? = null) {
        var statusMessage = errorStatusMessageString
        if (statusMessage.isBlank()) {
            statusMessage = getString(R.string.payment_sdk_generalErrorMsgText) +
                "\n" + getString(R.string.payment_sdk_please_try_again)
        }
        errorStatusMessage.findViewById<TextView>(R.id.loadingText).text = statusMessage
        textColor?.let {
            errorStatusMessage.findViewById<TextView>(R.id.loadingText).setTextColor(it)
        }
    }

    /**
     * Reads back the current text of the error label, including the general fallback if
     * setErrorStatusMessage substituted it.
     */
    internal fun getErrorStatusMessage(): String {
        return errorStatusMessage.findViewById<TextView>(R.id.loadingText).text.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses the SDK full-screen dialog style; this must be set in onCreate, before
        // onCreateDialog reads the theme.
        setStyle(
            STYLE_NORMAL,
            R.style.PaymentSdkFullScreenDialogStyle
        )

        // Keeps this fragment instance across configuration changes, which lets the dna, listener
        // and in-progress flag survive rotation while the views are rebuilt.
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog overrides back handling so that a back press first closes whatever overlay is
        // active, checked in this order: a redirect in the web view, a receipt in the web view,
        // the NFC overlay. Only when none of these is shown does the default behaviour run, which
        // cancels the dialog and reaches the cancel listener set in onStart.
        return object : Dialog(requireActivity(), theme) {
            override fun onBackPressed() {
                if (_binding != null &&
                    binding.webViewLayout.visibility == View.VISIBLE &&
                    isRedirectRunning()
                ) {
                    // A back press during a running redirect is reported through onDccChoiceCancel
                    // instead of closing the dialog.
                    paymentFormGeneratorListener?.onDccChoiceCancel()
                } else if (_binding != null &&
                    binding.webViewLayout.visibility == View.VISIBLE &&
                    isReceiptDisplayed()
                ) {
                    // A back press on a displayed receipt hands the web renderer's response to the
                    // listener, as the header back button does.
                    paymentFormGeneratorListener?.onReceiptClosed(binding.webRenderer.response)
                } else if (_binding != null && isNfcLayoutDisplayed()) {
                    binding.nfcLayout.nfcLinearLayout.visibility = View.GONE
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onDestroyView() {
        // With a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed when its view is torn down during a configuration change.
        if (dialog != null && retainInstance) {
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
        // Cleared after super so that view teardown can still reach the binding; from here on
        // every binding access is guarded.
        _binding = null
    }

    override fun onDetach() {
        // Dismisses a dialog that is still showing when the fragment leaves its activity.
        if (dialog != null) {
            if (dialog?.isShowing == true) {
                dialog?.dismiss()
            }
        }

        super.onDetach()
    }

    override
    fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // EngineHandler.themeResId of -1 means the host supplied no theme, so the SDK default
        // theme is used.
        val themeResId = if (EngineHandler.themeResId != -1) EngineHandler.themeResId
        else R.style.PaymentSdkTheme
        fragmentContext = ContextThemeWrapper(activity, themeResId)
        // Inflating with a cloned inflater bound to fragmentContext applies the chosen theme to
        // the whole dialog layout.
        _binding = PaymentSdkPaymentDialogBinding.inflate(
            inflater.cloneInContext(fragmentContext),
            container,
            false
        )

        return binding.root
    }

    open override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        try {
            // Any RuntimeException thrown from here to the end of the setup is caught below and
            // closes the dialog as a cancelled payment.
            dialog!!.window
                ?.attributes
                ?.windowAnimations = R.style.PaymentSdkPaymentDialogAnimations

            // FLAG_SECURE blocks screenshots and screen recording of the card form in every SDK
            // mode except "dev".
            if (Lyra.getSdkMode() != "dev") {
                dialog!!.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            }
            // Order matters: the header reads dna, createPayBtn must set payBtn before
            // generateLayout adds it, and generateLayout sets rootPaymentLayout and
            // paymentFormLayout, which later steps and the listener use.
            showHeaderFields()
            createPayBtn()
            generateLayout()
            // The generated form becomes the scrollable content, below the header from the
            // inflated layout.
            binding.formLayoutScrollView.addView(rootPaymentLayout)

            // Tells the listener the dialog is shown (through the overridable hook) once the form
            // containers exist, so it can start adding renderers.
            afterActivityCreated()

            // A retained instance recreated mid-payment re-posts START, once the header and labels
            // are set, so the loading panel comes back after rotation; the flag is cleared first so
            // that this START is not ignored.
            if (processPaymentInProgress) {
                processPaymentInProgress = false
                EventBus.getDefault().post(ProcessPaymentEvent(ProcessPaymentStatus.START))
            }

            // restore renderer state
            if (savedInstanceState != null) {
                // Runs after the layout and onDialogShowed so that the renderers the listener
                // restores into already have their containers.
                paymentFormGeneratorListener?.restoreState(savedInstanceState)
            }

            // Tapping anywhere on the NFC overlay dismisses it.
            binding.nfcLayout.nfcLinearLayout.setOnClickListener {
                binding.nfcLayout.nfcLinearLayout.visibility = View.GONE
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "Unexpected error on payment dialog creation", e)
            dismissDialog()
            paymentFormGeneratorListener?.onPaymentCancelSelected()
        }
    }

    internal fun setScanButtonVisibility(visible: Boolean) {
        // Posted to the main looper so any thread can call it; if no PAN layout renderer has been
        // registered by the time the post runs, nothing changes.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            panLayoutRenderer?.setScanChoiceLayoutVisibility(visible)
            panLayoutRenderer?.updateScanNfcLayoutConstraint()
        }
    }

    internal fun setNfcButtonVisibility(visible: Boolean) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            panLayoutRenderer?.setNfcChoiceLayoutVisibility(visible)
            panLayoutRenderer?.updateScanNfcLayoutConstraint()
        }
    }

    /**
     * Overridable hook called at the end of view setup; by default it only notifies the listener
     * that the dialog is showing.
     */
    internal open fun afterActivityCreated() {
        paymentFormGeneratorListener?.onDialogShowed()
    }

    private fun buildRegistrationLayout(context: Context): LinearLayout {
        // Keeps the inflated layout in registrationLayout and starts it hidden; handleFullForm
        // shows it when a doRegister field exists.
        registrationLayout = LayoutInflater.from(context)
            .inflate(R.layout.payment_sdk_registration_layout, null) as LinearLayout

        registrationLayout.visibility = View.GONE

        return registrationLayout as LinearLayout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Lets the listener store renderer state in the same bundle that onViewCreated later
        // passes to restoreState.
        paymentFormGeneratorListener?.saveState(outState)
    }

    private fun removeRendererView(view: View) {
        // Plain LinearLayout containers, such as the expiry/CVV row, are emptied before removal so
        // their child renderer views lose their parent and can be added to a new row later;
        // Android rejects adding a view that still has a parent. TextInputLayout is excluded so
        // its internal children stay intact.
        if (view is LinearLayout && view !is TextInputLayout) {
            view.removeAllViews()
        }

        paymentFormLayout.removeView(view)
    }

    private fun removeAllRenderer(durationEnabled: Boolean) {
        // Children are collected first and removed afterwards, because removing inside the index
        // loop would shift later children down and skip some.
        val childViews = ArrayList<View>()

        for (i in 0 until paymentFormLayout.childCount) {
            val childAt = paymentFormLayout.getChildAt(i)

            // Keep the main card layout and text views
            if (childAt.id != R.id.payment_sdk_pan_main_layout &&
                childAt !is TextView
            ) {
                childViews.add(childAt)
            }
        }

        // With animation each view fades out over 300 ms and is removed only at the end of its
        // fade; without it, removal is immediate.
        for (view in childViews) {
            if (durationEnabled) {
                view.animate()
                    .alpha(0f)
                    .setDuration(300L)
                    .withEndAction {
                        removeRendererView(view)
                    }
            } else {
                removeRendererView(view)
            }
        }
    }

    /**
     * Expands or collapses the card form. Expanding first clears every renderer except the PAN
     * layout and TextViews, then rebuilds: an expiry/CVV row, the remaining fields, and the
     * doRegister field inside the registration area. Collapsing only happens when the form is
     * currently expanded.
     */
    internal fun handleFullForm(
        isFull: Boolean,
        requestFocus: Boolean = true,
        fieldRendererList: List<AbstractRenderer>,
        cvvLayoutRenderer: CVVLayoutRenderer?
    ) {
        if (isFull) {
            // Removal is immediate on expand because the same renderer views are re-added below in
            // the same call; a view still waiting for a fade would still have its old parent.
            removeAllRenderer(false)

            val expirationDateAndCvvLayout = LinearLayout(fragmentContext).apply {
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )

                orientation = LinearLayout.HORIZONTAL
                layoutParams = params
            }

            // Only the first ExpirationDateRenderer in the list is used.
            val expirationDateRenderer = fieldRendererList.firstOrNull { it is ExpirationDateRenderer }

            expirationDateRenderer?.view?.apply {
                alpha = 0f
                animate().alpha(1f).setDuration(300L)
                if (requestFocus) {
                    Handler(Looper.getMainLooper()).post {
                        // Focus is posted so it is requested after the view is attached to the new
                        // row.
                        expirationDateRenderer.view.requestFocus()
                    }
                }
            }

            // The CVV field gets focus after its 300 ms fade only when there is no expiry field,
            // so the expiry field takes focus when both are present.
            cvvLayoutRenderer?.apply {
                alpha = 0f
                animate()
                    .alpha(1f)
                    .setDuration(300L)
                    .withEndAction {
                        if (requestFocus && expirationDateRenderer == null) {
                            activity?.runOnUiThread {
                                cvvLayoutRenderer.fieldRenderer.view.requestFocus()
                            }
                        }
                    }
            }

            if (expirationDateRenderer != null) {
                expirationDateAndCvvLayout.addView(expirationDateRenderer.view)
            }

            val separator = Space(fragmentContext)

            // The separator is a zero-width Space whose weight claims a share of the row's spare
            // width. With both fields it sits between them at weight 0.25; with only expiry it
            // trails at 0.75; with only CVV it trails at 0.65, so a single field does not stretch
            // across the whole row.
            if (cvvLayoutRenderer != null || expirationDateRenderer != null) {
                val separatorParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )

                when {
                    cvvLayoutRenderer != null && expirationDateRenderer != null -> {
                        separatorParams.weight = 0.25f
                    }
                    cvvLayoutRenderer == null && expirationDateRenderer != null -> {
                        separatorParams.weight = 0.75f
                    }
                    cvvLayoutRenderer != null && expirationDateRenderer == null -> {
                        separatorParams.weight = 0.65f
                    }
                }

                separator.layoutParams = separatorParams
            }

            when {
                // Resulting row order: expiry, separator, CVV when both exist; CVV, separator with
                // CVV only; expiry, separator with expiry only.
                cvvLayoutRenderer != null -> {
                    if (expirationDateRenderer != null) {
                        expirationDateAndCvvLayout.addView(separator)
                    }
                    expirationDateAndCvvLayout.addView(cvvLayoutRenderer)
                    if (expirationDateRenderer == null) {
                        expirationDateAndCvvLayout.addView(separator)
                    }
                }
                expirationDateRenderer != null -> expirationDateAndCvvLayout.addView(separator)
            }

            // The row is added only if it has a field, so a form with neither expiry nor CVV gets
            // no empty row.
            if (cvvLayoutRenderer != null || expirationDateRenderer != null) {
                paymentFormLayout.addView(expirationDateAndCvvLayout)
            }

            // Every other renderer, apart from PAN, expiry, CVV and the field named doRegister, is
            // appended below the row in list order with a 300 ms fade-in.
            fieldRendererList
                .forEach { fieldRenderer: AbstractRenderer ->
                    if (fieldRenderer !is PanRenderer &&
                        fieldRenderer !is ExpirationDateRenderer &&
                        fieldRenderer !is CVVRenderer &&
                        fieldRenderer.field.name != "doRegister"
                    ) {
                        fieldRenderer.view.apply {
                            alpha = 0f
                            animate().alpha(1f).setDuration(300L)
                        }
                        paymentFormLayout.addView(fieldRenderer.view)
                    }
                }

            // The doRegister view is added to the registration area only when it is empty, so
            // repeated expansions do not add it twice; the area is then made visible.
            fieldRendererList
                .firstOrNull { it.field.name == "doRegister" }
                ?.let { doRegisterRenderer ->
                    if (registrationLayout.childCount == 0) {
                        registrationLayout.addView(doRegisterRenderer.view)
                    }
                    registrationLayout.visibility = View.VISIBLE
                }

            isFullFormDisplayed = true
        } else if (!isFull && isFullFormDisplayed) {
            removeAllRenderer(true)

            fieldRendererList
                .firstOrNull { it is BooleanRenderer }
                ?.let {
                    registrationLayout.removeView(it.view)
                    registrationLayout.visibility = View.GONE
                }

            isFullFormDisplayed = false
        }
    }

    internal fun dismissDialog() {
        // Posted to the main looper so callers on any thread, including the error path in
        // onViewCreated, can close the dialog.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            dialog?.dismiss()
        }
    }

    internal fun displayErrorStatusMessage(
        errorMessage: String,
        errorCode: String,
        mode: String
    ) {
        // Sets the computed message in the error text color; the mode argument is not read here.
        setErrorStatusMessage(
            calculateStatusMessage(
                errorMessage = errorMessage,
                errorCode = errorCode
            ),
            ContextCompat.getColor(
                fragmentContext,
                R.color.payment_sdk_statusMessage_error_text_color
            )
        )
    }

    /**
     * Builds the message for an error code. For code "PSP_099" it looks up the string resource
     * named payment_sdk_error_PSP_099; if that exists the result is "<translated text> (PSP_099)"
     * plus a new line and "please try again". With no such resource, the miss is reported to
     * ErrorTracker and the server message is used in the same shape, or "" when that message is
     * blank or "null".
     */
    internal fun calculateStatusMessage(
        errorMessage: String,
        errorCode: String,
    ) : String {
        val errorCodeText = if (errorCode.isNotBlank()) {
            val errorCodeAsLowerCase = errorCode.lowercase(Locale.getDefault())
            // A code that is blank or the text "null" in any case adds no "(code)" suffix.
            if (errorCodeAsLowerCase != "null") {
                " ($errorCode)"
            } else {
                ""
            }
        } else {
            ""
        }

        // getIdentifier returns 0 when no string resource has that name, which selects the
        // fallback branch below.
        val stringId = fragmentContext.resources.getIdentifier(
            "payment_sdk_error_$errorCode",
            "string",
            context?.packageName
        )

        return if (stringId != 0) {
            fragmentContext.getString(stringId) +
                    errorCodeText +
                    "\n" +
                    getString(R.string.payment_sdk_please_try_again)
        } else {
            // The missing translation is reported at WARNING level together with the server
            // message, so untranslated codes can be found.
            ErrorTracker.send(
                PaymentDialogFragment::class.java,
                "No error message found for error $errorCode in translation files",
                SentryLevel.WARNING,
                mapOf("Original error message" to errorMessage)
            )
            // An empty result here leads setErrorStatusMessage to show the general error text
            // instead.
            if (errorMessage.isNotBlank() &&
                errorMessage.lowercase(Locale.getDefault()) != "null"
            ) {
                errorMessage +
                        errorCodeText +
                        "\n" +
                        getString(R.string.payment_sdk_please_try_again)
            } else {
                ""
            }
        }
    }

    /**
     * Header title: the register default title when there is no order id and dna.isRegister, the
     * payment default title when there is no order id otherwise, or the order title formatted with
     * the id.
     */
    private fun showHeaderFields() {
        if (dna.orderId.isNullOrEmpty()) {
            if (dna.isRegister) {
                binding.paymentSdkPaymentHeaderInclude.orderTextView.text = getString(
                    R.string.payment_sdk_order_register_default_title
                )
            } else {
                binding.paymentSdkPaymentHeaderInclude.orderTextView.text = getString(
                    R.string.payment_sdk_order_default_title
                )
            }
        } else {
            binding.paymentSdkPaymentHeaderInclude.orderTextView.text = getString(
                R.string.payment_sdk_order_title,
                dna.orderId
            )
        }
        binding.paymentSdkPaymentHeaderInclude.shopNameView.text = dna.shopName
        // Amount shows as the locale-formatted value followed by the currency code; registrations
        // show no amount.
        if (!dna.isRegister) {
            binding.paymentSdkPaymentHeaderInclude.currencyTextView.text =
                "${CurrencyUtil.formatCurrencyAmount(
                    dna.amount,
                    dna.currency,
                    Locale.getDefault()
                )} ${dna.currency}"
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // If the listener throws while pausing, the dialog is closed instead of leaving a
            // half-updated form; onResume does the same.
            paymentFormGeneratorListener?.onFragmentPaused()
        } catch (e: RuntimeException) {
            dismissDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            paymentFormGeneratorListener?.onFragmentResumed()
        } catch (e: RuntimeException) {
            dismissDialog()
        }
    }

    override fun onStart() {
        super.onStart()

        // Listener is set in onStart, when the binding exists.
        binding.paymentSdkPaymentHeaderInclude
            .paymentSdkHeaderBackButton.setOnClickListener {

                context?.let {
                    // Restores the screen orientation first, which openScanActivity and
                    // onActivityResult also change.
                    GraphicUtil.restoreScreenOrientation(requireContext())
                }

                // The header back button uses the same priority as the dialog back key for NFC and
                // receipt, then falls through to a cancel that closes the dialog and notifies the
                // listener.
                if (isNfcLayoutDisplayed()) {
                    hideNfcLayout()
                } else if (isReceiptDisplayed()) {
                    paymentFormGeneratorListener?.onReceiptClosed(binding.webRenderer.response)
                } else {
                    dismissDialog()
                    paymentFormGeneratorListener?.onPaymentCancelSelected()
                }
            }

        // Runs when the dialog is cancelled by back or touch; displayLoadingPanel makes the dialog
        // non-cancelable, so a running payment cannot be cancelled this way.
        dialog!!.setOnCancelListener {
            paymentFormGeneratorListener?.onPaymentCancelSelected()
        }
    }

    // Browser-style device information handed to the listener before payment
    private fun getDeviceInformation(): JSONObject {
        return JSONObject().apply {
            put("deviceType", "BROWSER")
            put("colorDepth", "24")
            put("acceptHeader", "application/json")
            put("javaEnabled", true)
            put("language", Locale.getDefault().language.lowercase(Locale.getDefault()))
            // Screen size is the form scroll view size in density-independent pixels; for example
            // 1080 px wide at density 2.75 becomes 393.
            val density = resources.displayMetrics.density
            put("screenHeight", (binding.formLayoutScrollView.height / density).roundToInt())
            put("screenWidth", (binding.formLayoutScrollView.width / density).roundToInt())
            // Offset from UTC in minutes for the current instant, so UTC+2 gives 7200000 ms / 1000
            // / 60 = 120, and daylight saving is included.
            put(
                "timeZoneOffset",
                TimeZone.getDefault().getOffset(Date().time) / 1000 / 60
            )
            put("userAgent", binding.webRenderer.settings.userAgentString)
        }
    }

    internal fun onProcessPaymentStatusChanged(processPaymentStatus: ProcessPaymentStatus) {
        // Runs on the UI thread, and only while attached to an activity. Label priority: a custom
        // popup label, then the registration text, then the payment text with order id and header
        // amount, then the payment text with only the amount.
        activity?.runOnUiThread {
            val processInProgressText = if (!customPopupLabel.isNullOrBlank()) {
                customPopupLabel
            } else if (dna.isRegister) {
                getString(R.string.payment_sdk_registerInProgress)
            } else if (dna.orderId != null) {
                getString(
                    R.string.payment_sdk_paymentInProgressWithOrder,
                    dna.orderId,
                    binding.paymentSdkPaymentHeaderInclude.currencyTextView.text.toString()
                )
            } else {
                getString(
                    R.string.payment_sdk_paymentInProgress,
                    binding.paymentSdkPaymentHeaderInclude.currencyTextView.text.toString()
                )
            }

            // A START while the panel is already up is ignored; STOP hides it whether or not it
            // was showing.
            if (processPaymentStatus == ProcessPaymentStatus.START && !processPaymentInProgress) {
                displayLoadingPanel(processInProgressText!!)
            } else if (processPaymentStatus == ProcessPaymentStatus.STOP) {
                hideLoadingPanel()
            }
        }
    }

    private fun hideLoadingPanel() {
        binding.loadingPanel.visibility = View.GONE
        // Cancelling by back or outside touch is allowed again once processing stops.
        dialog!!.setCancelable(true)
        // Scrolls by the scroll view's bottom coordinate, which moves the form toward its end,
        // where the pay button and error status sit.
        binding.formLayoutScrollView.smoothScrollTo(0, binding.formLayoutScrollView.bottom)
        processPaymentInProgress = false
    }

    private fun displayLoadingPanel(processInProgressMsg: String) {
        binding.loadingPanel.visibility = View.VISIBLE
        setLoadingStatusMessage(processInProgressMsg)
        // Blocks cancelling by back or outside touch while a payment is processing.
        dialog!!.setCancelable(false)
        processPaymentInProgress = true
    }

    private fun createPayBtn() {
        payBtn = LayoutInflater.from(fragmentContext)
            .inflate(R.layout.payment_sdk_pay_btn, null) as Button
        // Registrations get the register label; payments keep the label from the inflated layout.
        if (dna.isRegister && context != null) {
            payBtn.text = requireContext().resources.getString(R.string.payment_sdk_register_btn_text)
        }
        payBtn.visibility = View.GONE

        // Height comes from the dimension resource, with 140 px only when the fragment has no
        // context.
        val payBtnHeight = context?.let {
            GraphicUtil.getDimension(
                requireContext(),
                R.dimen.payment_sdk_payBtn_height
            )
        } ?: 140

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            payBtnHeight
        )
        payBtn.layoutParams = params
        // The margin goes on the params object already given to the button, so it still takes
        // effect.
        if (context != null) {
            params.topMargin = GraphicUtil.getDimension(requireContext(), R.dimen.payment_sdk_payBtn_top_margin)
        }

        params.gravity = Gravity.CENTER_HORIZONTAL

        // Sends device information before asking for payment, so the listener has it when
        // onExecutePayment runs.
        payBtn.setSafeOnClickListener {
            paymentFormGeneratorListener?.onDeviceInformation(getDeviceInformation())
            paymentFormGeneratorListener?.onExecutePayment()
        }
    }

    /**
     * Acts only on an expanded form. Before any payment error, validity shows or hides the button:
     * valid fades it in over 300 ms, invalid hides it and clears a visible error status. After a
     * payment error the button stays visible and validity only enables or disables it.
     */
    fun handlePayButton(
        isFullFormDisplayed: Boolean,
        paymentFormValid: Boolean,
        atLeastOneProcessPaymentErrorReached: Boolean,
    ) {
        if (isFullFormDisplayed) {
            if (paymentFormValid) {
                if (!atLeastOneProcessPaymentErrorReached) {
                    payBtn.apply {
                        alpha = 0f
                        visibility = View.VISIBLE
                        animate().alpha(1f).setDuration(300L)
                    }
                } else {
                    payBtn.isEnabled = true
                }
            } else {
                if (!atLeastOneProcessPaymentErrorReached) {
                    payBtn.alpha = 0f
                    payBtn.visibility = View.GONE
                    // The error status is made transparent and then hidden on the UI thread, so a
                    // later fade-in in displayErrorStatusLayout starts from alpha 0.
                    if (errorStatusMessage.visibility != View.GONE) {
                        errorStatusMessage.alpha = 0f
                        setErrorStatusMessageVisible(false)
                    }
                } else {
                    payBtn.isEnabled = false
                }
            }
        }
    }

    override fun load3DS(instruction: String) {
        paymentFormGeneratorListener?.let {
            // The listener must also implement WebViewCallback, because the web renderer reports
            // 3DS progress through it; loadRedirect and loadReceipt rely on the same cast.
            binding.webRenderer.process3DS(instruction, it as WebViewCallback)
        }
    }

    override fun loadRedirect(answer: String) {
        paymentFormGeneratorListener?.let {
            binding.webRenderer.processRedirect(answer, it as WebViewCallback)
        }
    }

    override fun loadReceipt(response: String) {
        paymentFormGeneratorListener?.let {
            binding.webRenderer.processReceipt(response, it as WebViewCallback)
        }
    }

    private fun generateLayout() {
        // Root children end up in this order: form, registration area, pay button, error status;
        // in TEST mode the test card layout is placed before them at index 0.
        rootPaymentLayout = createRootPaymentLayout()
        paymentFormLayout = LayoutInflater.from(fragmentContext)
            .inflate(R.layout.payment_sdk_payment_form_layout, null) as LinearLayout

        rootPaymentLayout.addView(paymentFormLayout)
        rootPaymentLayout.addView(
            buildRegistrationLayout(fragmentContext)
        )
        rootPaymentLayout.addView(payBtn)

        // Create Error status layout
        initErrorStatusLayout()

        rootPaymentLayout.addView(errorStatusMessage)

        // Add test card button if in test mode
        if (dna.mode == "TEST") {
            addTestCardButton()
        }
    }

    private fun initErrorStatusLayout() {
        errorStatusMessage = LayoutInflater.from(fragmentContext)
            .inflate(R.layout.payment_sdk_payment_status_layout, null) as
                ViewGroup

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_HORIZONTAL

        // The same params object receives its margins below, so they still apply after assignment.
        errorStatusMessage.layoutParams = params

        params.topMargin = GraphicUtil.getDimension(
            fragmentContext,
            R.dimen.payment_sdk_paymentStatus_top_margin
        )

        params.leftMargin = GraphicUtil.getDimension(
            fragmentContext,
            R.dimen.payment_sdk_paymentStatus_left_margin
        )
        params.rightMargin = GraphicUtil.getDimension(
            fragmentContext,
            R.dimen.payment_sdk_paymentStatus_right_margin
        )

        errorStatusMessage.visibility = View.GONE
        // The status layout is reused for errors, so its progress bar is hidden and only the text
        // shows.
        errorStatusMessage.findViewById<View>(R.id.status_progress_bar).visibility =
            View.GONE
    }

    private fun createRootPaymentLayout(): LinearLayout {
        val rootLayout = LinearLayout(fragmentContext)
        rootLayout.isFocusableInTouchMode = true
        rootLayout.isFocusable = true
        rootLayout.orientation = LinearLayout.VERTICAL

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        val padding = GraphicUtil.getDimension(
            fragmentContext,
            R.dimen.payment_sdk_paymentForm_padding
        )

        rootLayout.setPadding(padding, padding, padding, padding)
        rootLayout.layoutParams = params
        rootLayout.clipToPadding = false
        // The separator drawable is drawn only between children, not before the first or after the
        // last.
        rootLayout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        rootLayout.dividerDrawable = ContextCompat.getDrawable(
            fragmentContext,
            R.drawable.payment_sdk_vertical_separator
        )

        return rootLayout
    }

    private fun generateTestCardLayout(): View {
        val testCardLayout = LayoutInflater.from(fragmentContext)
            .inflate(R.layout.payment_sdk_test_card_mode_layout, null) as ConstraintLayout

        // animate the floatingActionButton
        val floatingButton: FloatingActionButton =
            testCardLayout.findViewById(R.id.floatingActionButton)

        // Blinks the button from 10% to full opacity: 300 ms per pass, reversing, 6 repeats, 7
        // passes in total (about 2.1 s); the 7th pass runs forward, so with fillAfter it stays
        // fully opaque.
        val anim = AlphaAnimation(0.1f, 1.0f)
        anim.fillAfter = true
        anim.duration = 300
        anim.repeatMode = Animation.REVERSE
        anim.repeatCount = 6
        floatingButton.startAnimation(anim)

        floatingButton.setSafeOnClickListener {
            val testCardPopup = TestCardPopup(
                context = fragmentContext,
                view = rootPaymentLayout,
                testCardListener = object : TestCardListener {
                    override fun onRequestRenderCard(testCard: TestCard) {
                        // Choosing a test card needs the listener to be a
                        // PaymentFormCardGeneratorListener, which fills the form from that card.
                        val listener = paymentFormGeneratorListener as PaymentFormCardGeneratorListener
                        listener.autoFillPaymentForm(testCard)
                    }
                },
                brandList = DNAUtil.getBrandNameList(dna),
                testCardsList = dna.testCards
            )
            testCardPopup.openTestCardPopup()
        }

        // displayTestButton is read once when the layout is built; changing it later does not show
        // or hide the button.
        if (!displayTestButton) {
            floatingButton.hide()
        }

        return testCardLayout
    }

    internal fun changePayButtonLabel(payButtonLabel: String) {
        payBtn.text = payButtonLabel
    }

    internal fun changeHeaderLabel(headerLabel: String) {
        // Custom header labels apply only when there is no order id, so the order title from
        // showHeaderFields stays in place.
        if (dna.orderId.isNullOrEmpty()) {
            binding.paymentSdkPaymentHeaderInclude.orderTextView.text = headerLabel
        }
    }

    internal fun changePopupLabel(popupLabel: String) {
        // Stored only; it is used as the loading text on the next START status.
        this.customPopupLabel = popupLabel
    }

    internal fun showPayButton() {
        payBtn.visibility = View.VISIBLE
    }

    internal fun isErrorStatusMessageVisible(): Boolean {
        return errorStatusMessage.visibility == View.VISIBLE
    }

    internal fun setErrorStatusMessageVisible(visible: Boolean) {
        // Runs on the UI thread, so it can be called from background threads, but requireActivity
        // throws if the fragment is not attached.
        requireActivity().runOnUiThread {
            if (visible) {
                errorStatusMessage.visibility = View.VISIBLE
            } else {
                errorStatusMessage.visibility = View.GONE
            }
        }
    }

    internal fun displayPanRenderer(panLayoutRenderer: PanLayoutRenderer) {
        paymentFormLayout.addView(panLayoutRenderer.rootView)
        // Stored so that later scan and NFC visibility calls have a renderer to update.
        this.panLayoutRenderer = panLayoutRenderer
    }

    internal fun setFocusOnView(viewWithFocus: Int) {
        paymentFormLayout.findViewById<View>(viewWithFocus).apply {
            isFocusable = false
            requestFocus()
        }
    }

    private fun addTestCardButton() {
        // Index 0 places the test card layout above the form.
        rootPaymentLayout.addView(generateTestCardLayout(), 0)
    }

    /**
     * Fade in the error status layout, then post the payment stop event.
     */
    fun displayErrorStatusLayout() {
        errorStatusMessage.visibility = View.VISIBLE
        errorStatusMessage.alpha = 0f
        errorStatusMessage.animate().alpha(1f)
            .setDuration(300L).withEndAction {
            EventBus.getDefault().post(ProcessPaymentEvent(ProcessPaymentStatus.STOP))
        }
    }

    /**
     * Hide the error status layout.
     */
    internal fun hideErrorStatusLayoutWithAnimation(runnable: (() -> Unit)) {
        // Starts from full opacity even if the layout is already partly faded.
        errorStatusMessage.alpha = 1f

        errorStatusMessage.animate().alpha(0f).setDuration(300L)
            .withEndAction {
                errorStatusMessage.visibility = View.GONE
                // The callback runs only after the 300 ms fade has ended and the layout is gone.
                runnable()
            }
    }

    @Throws(JSONException::class)
    fun fillCardData(cardNumber: String, expirationDate: Date?, cardHolderName: String?) {
        // Hides the NFC prompt first, then autofills through the card listener and signals
        // afterCardDataFilled; the listener must be a PaymentFormCardGeneratorListener.
        binding.nfcLayout.nfcLinearLayout.visibility = View.GONE
        (paymentFormGeneratorListener as PaymentFormCardGeneratorListener)
            .autoFillBasicCardData(cardNumber, expirationDate, cardHolderName)
        paymentFormGeneratorListener?.afterCardDataFilled()
    }

    fun displayTapYourCardNfcLayout() {
        updateNfcLayout(getString(R.string.payment_sdk_contactless_scanner))
    }

    fun displayPleaseActivateNfcLayout() {
        updateNfcLayout(getString(R.string.payment_sdk_contactless_scanner_please_activate))
    }

    private fun hideNfcLayout() {
        binding.nfcLayout.nfcLinearLayout.visibility = View.GONE
    }

    private fun updateNfcLayout(textToDisplay: String) {
        binding.nfcLayout.nfclayouttext.text = textToDisplay
        // Closes the soft keyboard so it does not cover the NFC overlay.
        rootPaymentLayout.let {
            GraphicUtil.closeSoftKeyboard(it)
        }
        binding.nfcLayout.nfcLinearLayout.visibility = View.VISIBLE
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with no data intent or from another request code are ignored, and the
        // orientation is left unchanged.
        if (data != null && requestCode == REQUEST_CODE_SCAN_CARD) {
            // Lets the screen rotate freely again once the scanner returns.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            if (resultCode == RESULT_OK) {
                // The scanner returns the recognised card as a Parcelable extra under this key.
                val card = data.getParcelableExtra<Card>("RESULT_PAYCARDS_CARD")
                try {
                    // Parses expiry as month/two-digit year, e.g. "07/27" gives July 2027; a
                    // missing card is ignored, a missing or bad date leaves the expiry empty.
                    val dateFormat = SimpleDateFormat("MM/yy")
                    val expirationDate: Date? = runCatching { dateFormat.parse(card!!.expirationDate) }.getOrNull()
                    val cardNumber: String = card!!.cardNumber
                    fillCardData(cardNumber, expirationDate, card.cardHolderName)
                } catch (_: Exception) { }
            }
        }
    }

    fun openScanActivity() {
        val data = ScanCardIntent.Builder(context).build()
        // Passes the same title, shop name and amount that the header shows, so the scanner screen
        // can display the order.
        val orderTitle = dna.orderId.let { orderId ->
            if (orderId.isNullOrEmpty()) {
                if (dna.isRegister) {
                    getString(R.string.payment_sdk_order_register_default_title)
                } else {
                    getString(R.string.payment_sdk_order_default_title)
                }
            } else {
                getString(
                    R.string.payment_sdk_order_title,
                    dna.orderId
                )
            }
        }
        val shopName = dna.shopName
        val formattedAmount = if (!dna.isRegister) {
            "${CurrencyUtil.formatCurrencyAmount(
                dna.amount,
                dna.currency,
                Locale.getDefault()
            )} ${dna.currency}"
        } else {
            ""
        }
        data.putExtra("orderTitle", orderTitle)
        data.putExtra("shopName", shopName)
        data.putExtra("amount", formattedAmount)
        // Passes the host theme id unchanged, including -1 when no theme was set.
        data.putExtra("themeResId", EngineHandler.themeResId)

        // The result comes back in onActivityResult, matched by REQUEST_CODE_SCAN_CARD.
        startActivityForResult(
            data,
            REQUEST_CODE_SCAN_CARD
        )
    }

    fun setWebViewVisibility(visible: Boolean) {
        // Does nothing when there is no view.
        if (_binding == null) {
            return
        }
        if (visible) {
            binding.webViewLayout.visibility = View.VISIBLE
        } else {
            binding.webViewLayout.visibility = View.GONE
        }
    }

    fun isNfcLayoutDisplayed(): Boolean {
        // Returns false when there is no view, so back handling can call it at any time;
        // isRedirectRunning and isReceiptDisplayed behave the same way.
        return _binding != null && binding.nfcLayout.nfcLinearLayout.visibility.equals(View.VISIBLE)
    }

    fun isRedirectRunning() : Boolean {
        return if (_binding != null) binding.webRenderer.isRedirectRunning() else false
    }

    fun isReceiptDisplayed() : Boolean {
        return if (_binding != null) binding.webRenderer.isReceiptDisplayed() else false
    }

    fun closeReceipt() {
        // Closes the receipt only if one is showing, passing the web renderer's response to the
        // listener.
        if (_binding != null && isReceiptDisplayed()) {
            paymentFormGeneratorListener?.onReceiptClosed(binding.webRenderer.response)
        }
    }

    companion object {
        internal const val TAG = "PaymentDialogFragment"
        /**
         * Request code that links openScanActivity to its result in onActivityResult.
         */
        internal const val REQUEST_CODE_SCAN_CARD = 1
    }
}
