/*
 * Renders a form field as a Material text input and keeps its bound value, error text and validity
 * events in step with what the user types. Init builds the layout, fills the input from
 * binder.value and only then registers the text, focus, editor-action and click listeners. The
 * text watcher rebinds on every edit, enforces the max-length rule and posts ValidFieldEvent or
 * InvalidFieldEvent when validity flips. Subclasses that set AUTO_VALIDATED get a debounced check
 * on the main-thread handler that either shows the error or closes the keyboard and posts
 * NextFocusEvent.
 */
package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.event.FieldChangeEvent
import com.ixleria.sdk.engine.paymentForm.event.FieldFocusEvent
import com.ixleria.sdk.engine.paymentForm.event.InvalidFieldEvent
import com.ixleria.sdk.engine.paymentForm.event.NextFocusEvent
import com.ixleria.sdk.engine.paymentForm.event.ValidFieldEvent
import com.ixleria.sdk.engine.paymentForm.rule.LyraMaxLengthRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraMinLengthRule
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.util.GraphicUtil

import org.greenrobot.eventbus.EventBus

abstract class AbstractTextRenderer(
    private val context: Context,
    internal val binder: Binder,
    field: Field
) : AbstractRenderer(context, binder, field) {
    override val view: TextInputLayout = TextInputLayout(context, null, R.style.PaymentSdkTextInputLayoutAppearance)
    internal val inputView: TextInputEditText = TextInputEditText(context)
    private var _placeholder: String = ""
    /**
     * Validity after the last handled edit; because it starts false, the first valid text posts
     * ValidFieldEvent.
     */
    var previousValidation: Boolean = false
    /**
     * False until the watcher's first call, so that call never schedules auto-validation.
     */
    private var contentInitialized: Boolean = false

    protected open val AUTO_VALIDATED: Boolean = false
    internal val AUTO_VALIDATION_DELAY_IN_MS: Long = 1000 // 1 second
    private var handler: Handler = Handler(Looper.getMainLooper())
    var autoValidationActivated: Boolean = true
    /**
     * Debounced check: invalid input shows its error, valid input runs getAutoValidationAction.
     */
    private val autoValidation = Runnable {
        if (!this.isValid()) {
            updateErrorStatus()
        } else {
            getAutoValidationAction()
        }
    }
    protected open fun getAutoValidationAction() {
        // hide softkeyboard
        // send NextFocusEvent to move to next field
        GraphicUtil.closeSoftKeyboard(view)
        EventBus.getDefault().post(NextFocusEvent(this))
    }
    /**
     * Called on blur, on a failed Next or Done, and from auto-validation.
     */
    fun updateErrorStatus() {
        if (!this.isValid()) {
            this.error = this.getErrorMessage(this.context)
        } else {
            this.error = null
        }
    }

    init {
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            GraphicUtil.dpToPx(context, 50f).toInt()
        )
        view.layoutParams = layoutParams
        initTextInputLayout()
        // Set before the watcher is registered, so loading the stored value neither rebinds nor
        // posts validity events.
        inputView.setText(binder.value)
        onTextChangedListener()
        onFocusChangeListener()
        onEditorActionListener()
        onTouchActionListener()
        view.addView(inputView)
        inputView.contentDescription = contentDescription
        _placeholder = placeholder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            inputView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }

        view.setErrorTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.payment_sdk_input_error_message)))
        inputView.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        view.tag = this
        view.isEnabled = !field.readOnly
    }

    override fun cleanOnError() {
        // Clearing the text fires the watcher, which sets error to null, so the blank error is set
        // afterwards to leave the layout in its error state.
        if (field.isClearOnError) {
            this.inputView.text = null
            this.error = " "
        }
    }

    /**
     * Errors go to the TextInputLayout rather than the EditText, into the line reserved by
     * isErrorEnabled.
     */
    override var error: CharSequence?
        get() = this.view.error
        set(error) {
            this.view.error = error
        }

    private fun onEditorActionListener() {
        inputView.setOnEditorActionListener { view, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE -> {
                    // The text is bound before validating; a valid value posts FieldChangeEvent
                    // and cancels pending auto-validation so the debounced check does not also
                    // fire.
                    binder.bind(view.text.toString())

                    if (isValid()) {
                        EventBus.getDefault().post(FieldChangeEvent(this))
                        handler.removeCallbacks(autoValidation)
                    } else {
                        updateErrorStatus()
                    }
                }
            }
            // Returning false leaves the action unconsumed, so the default Next or Done handling
            // still runs.
            return@setOnEditorActionListener false
        }
    }

    private fun onTouchActionListener() {
        inputView.setOnClickListener {
            afterTouchListenerCalled()
        }
    }

    /**
     * should/can be overriden
     */
    protected open fun afterTouchListenerCalled() {

    }

    /**
     * should/can be overriden
     */
    protected open fun afterFocusChangeListenerCalled(hasFocus: Boolean) {

    }

    /**
     * should/can be overriden
     */
    override fun setFocus() {
        inputView.requestFocus()
        inputView.setSelection(inputView.length())
    }

    private fun onFocusChangeListener() {
        inputView.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // On blur a valid value posts FieldFocusEvent and cancels auto-validation; the
                // error is refreshed either way.
                if (!hasFocus) {
                    inputView.hint = ""
                    if (isValid()) {
                        EventBus.getDefault().post(FieldFocusEvent(this@AbstractTextRenderer))
                        handler.removeCallbacks(autoValidation)
                    }
                    updateErrorStatus()
                } else {
                    // This clears only the EditText's own error; the layout's error stays until
                    // the next edit or blur.
                    inputView.error = null
                    inputView.hint = _placeholder

                    if (inputView.text!!.isNotBlank()) {
                        EventBus.getDefault().post(FieldFocusEvent(this@AbstractTextRenderer))
                    }

                    // The keyboard is requested 500 ms later on the layout's editText, which is
                    // inputView once init has added it.
                    inputView.postDelayed({
                        val inputMethodManager =
                            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.showSoftInput(
                            this@AbstractTextRenderer.view.editText!!,
                            0
                        )
                    }, 500)
                }
                afterFocusChangeListenerCalled(hasFocus)
            }
        }
    }

    private fun initTextInputLayout() {
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        view.layoutParams = layoutParams
        view.isErrorEnabled = true
        view.hint = label
    }

    /**
     * user types
     */
    private fun onTextChangedListener() {
        inputView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Length is measured after binder's transform. Example with maxLength 4, bound
                // value "1234" and a transform that keeps text as is: editing to "12345" gives
                // length 5, so the text is reset to "1234"; if the too-long text already equals
                // the bound value it is emptied instead. Either replace re-enters this watcher
                // before the lines below run.
                val rule = field.rules.firstOrNull { it is LyraMaxLengthRule } as LyraMaxLengthRule?
                if (rule != null) {
                    val maxLength = rule.maxLength

                    if (binder.bindMethod().transform(s.toString()).length > maxLength) {
                        if (s.toString() == binder.value)
                            s!!.replace(0, s.toString().length, "")
                        else
                            // fallback value
                            s!!.replace(0, s.toString().length, binder.value)
                    }
                }
                // Every edit, the corrected one included, is bound and clears the shown error
                // before validity is recomputed.
                binder.bind(s.toString())

                error = null

                val isValid = isValid()
                if (previousValidation && !isValid) {
                    // was valid before
                    EventBus.getDefault().post(InvalidFieldEvent(this@AbstractTextRenderer))
                } else if (!previousValidation && isValid) {
                    // now valid and before wasn't
                    EventBus.getDefault().post(ValidFieldEvent(this@AbstractTextRenderer))
                }
                previousValidation = isValid
                // Edits made while the field lacks focus never schedule the check.
                if (AUTO_VALIDATED && contentInitialized && inputView.hasFocus()) {
                    autoValidateFieldAfterDelay(AUTO_VALIDATION_DELAY_IN_MS)
                }
                contentInitialized = true
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    override fun clearFocus() {
        super.clearFocus()
        inputView.clearFocus()
    }

    /**
     * Runs the validation after some delay
     * and jumps to the next field if the value is valid.
     */
    internal open fun autoValidateFieldAfterDelay(delay: Long) {
        // Values shorter than minLength are skipped; removing the pending callback first restarts
        // the delay on each edit, so the check runs only once typing pauses for
        // AUTO_VALIDATION_DELAY_IN_MS.
        if (autoValidationActivated && this.binder.value.length >= minLength) {
            handler.removeCallbacks(autoValidation)
            handler.postDelayed(autoValidation, delay)
        }
    }

    /**
     * Falls back to 10 without a LyraMinLengthRule, so in that case a 9-character value never
     * schedules auto-validation.
     */
    private val minLength: Int
        get() {
            val rule = this.validator.rulesList.firstOrNull { it is LyraMinLengthRule }
            return (rule as LyraMinLengthRule?)?.minLength ?: 10
        }
}
