/*
 * Shows a field as a MaterialSpinner dropdown of Item values, writes the chosen item's key into
 * the binder, checks it against the field rules and posts valid, invalid, focus and next-focus
 * events on the default EventBus. initRenderer has to run first: it fills the lateinit adapter,
 * restores the bound or default selection, then installs the listeners and sets the enabled state.
 * When the spinner has a hint, its positions are shifted one above adapter indexes, and
 * setSelection and the selection listener convert between the two. The error setter and the
 * listeners share the last selected row view to colour its text.
 */
package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.event.FieldFocusEvent
import com.ixleria.sdk.engine.paymentForm.event.InvalidFieldEvent
import com.ixleria.sdk.engine.paymentForm.event.NextFocusEvent
import com.ixleria.sdk.engine.paymentForm.event.ValidFieldEvent
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.dna.Item
import com.ixleria.sdk.util.ErrorTracker
import com.ixleria.sdk.util.GraphicUtil
import io.sentry.SentryLevel
import org.greenrobot.eventbus.EventBus

abstract class AbstractListRenderer(private val context: Context, internal var binder: Binder, private val _field: Field) : AbstractRenderer(context, binder, _field) {

    override val view: MaterialSpinner = MaterialSpinner(context)

    /**
     * Lateinit, so getItemFromAdapter, setSelection and onSelectedItemPosition throw until
     * initAdapter has run.
     */
    lateinit var adapter: ArrayAdapter<Item>
    /**
     * Row view last reported by onItemSelected, kept so the error setter can recolour its text.
     */
    private var viewSelected: View? = null

    /**
     * Init adapter values.
     * @return adapter
     */
    open fun initAdapter(): ArrayAdapter<Item> {
        // onSelectedItemPosition casts the adapter to ItemAdapter, so an override that returns
        // another adapter type must also override that method.
        adapter = ItemAdapter(context, field.values, field.name)
        return adapter
    }

    /**
     * Linear scan that returns the first item whose key matches, or null when there is no match or
     * the adapter is empty.
     */
    internal fun getItemFromAdapter(key: String): Item? {
        for (i in 0 until adapter.count) {
            if (adapter.getItem(i)?.key == key) {
                return adapter.getItem(i)
            }
        }
        return null
    }

    internal fun initRenderer() {
        initAdapter()

        view.adapter = adapter
        view.hint = label
        view.setIsDropDownHintViewDisplayed(!field.isRequired)
        view.setHintTextSize(GraphicUtil.getDimension(context, R.dimen.payment_sdk_ms_hint_text_size))
        view.setThickness(1.5f)
        view.contentDescription = contentDescription

        // An existing binder value wins over the default. For example, with keys A and B and
        // binder value B, the adapter position is 1, and the spinner gets 2 when a hint is set.
        val bindedKey = field.values.find { it.key == binder.value }?.key
        if (bindedKey != null) {
            val selectedItem = getItemFromAdapter(bindedKey)
            selectedItem?.let {
                val selectedItemPosition = adapter.getPosition(it)
                setSelection(selectedItemPosition)
            }
        } else {
            if (!field.defaultValue.isNullOrEmpty()) {
                try {
                    // If defaultItem is null, the !! throws. The catch below only reports a
                    // warning, and the binder stays unbound.
                    val selectedItem = getItemFromAdapter(field.defaultItem!!.key)

                    // A missing default with no dropdown hint and several items falls back to the
                    // first item. Otherwise getPosition returns -1 for a missing item, and
                    // setSelection maps that to the hint row when a hint is set.
                    if (selectedItem == null && !view.isDropDownHintViewDisplayed && adapter.count > 1) {
                        setSelection(0)
                    } else {
                        val selectedItemPosition = adapter.getPosition(selectedItem)
                        setSelection(selectedItemPosition)
                    }

                    // Binds the raw default value, not the key of the item that was selected.
                    binder.bind(field.defaultValue!!)
                } catch (e: Exception) {
                    ErrorTracker.send(this::class.java, "DefaultValue '${field.defaultValue}' doesn't correspond to a value from values ${field.values}", SentryLevel.WARNING)
                }
            }
        }

        // Lets code that holds only the view get back to this renderer.
        view.tag = this

        view.setFloatingLabelColor(ContextCompat.getColor(context, R.color.payment_sdk_graylyra))

        onItemSelectedListener()
        onFocusChangeListener()
        onTouchListener()

        val listLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GraphicUtil.dpToPx(context, 80F).toInt())

        view.layoutParams = listLayoutParams

        // A required field with a single item is locked to that item: the spinner is disabled,
        // its arrow hidden and the only item selected.
        if(field.isRequired && adapter.count == 1) {
            view.isEnabled = false
            view.setArrowSize(0F)

            setSelection(0)
        } else if(_field.readOnly) {
            view.isEnabled = false
            view.setArrowSize(0F)
        } else {
            view.isEnabled = true
            view.setArrowSize(GraphicUtil.dpToPx(context, 12F))
        }
    }

    /**
     * Takes an adapter index. onSelectedItemPosition gets the same shifted index as the spinner,
     * so index 2 becomes 3 when a hint is set.
     */
    protected fun setSelection(position: Int) {
        // When a hint is set, it takes the first position of the spinner
        if (view.hint != null) {
            view.setSelection(position + 1)
            onSelectedItemPosition(position + 1)
        } else {
            view.setSelection(position)
            onSelectedItemPosition(position)
        }
    }

    private fun onTouchListener() {
        view.setOnTouchListener { _, _ ->
            GraphicUtil.closeSoftKeyboard(view)
            // Returning false leaves the touch to the spinner, so the dropdown still opens after
            // the keyboard closes.
            false
        }
    }

    private fun onItemSelectedListener() {
        view.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Shared by both callbacks of this listener. The first callback only binds, so the
            // initial selection raises no error or event.
            var isInitialized = false
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // The binding is cleared before validation, so a field whose rules reject an empty
                // value reports invalid.
                binder.bind("")
                if (isInitialized) {
                    error = null
                    if (!isValid()) {
                        EventBus.getDefault().post(InvalidFieldEvent(this@AbstractListRenderer))
                    } else if (isValid()) {
                        EventBus.getDefault().post(ValidFieldEvent(this@AbstractListRenderer))
                    }
                }
                isInitialized = true
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                viewSelected = view
                // A value that is not an Item, such as the hint row, falls to the else branch.
                // That branch pads the row and binds an empty value.
                val itemSelected = parent!!.getItemAtPosition(position)
                if (itemSelected != null && itemSelected is Item) {
                    binder.bind(itemSelected.key)
                } else {
                    view?.setPadding(GraphicUtil.getDimension(context, R.dimen.payment_sdk_list_item_left_padding), view.paddingTop, view.paddingRight, view.paddingBottom)
                    binder.bind("")
                }
                // The spinner counts its hint row; the renderers count positions in their adapter.
                onSelectedItemPosition(if (this@AbstractListRenderer.view.hint != null) position - 1 else position)

                if (isInitialized) {
                    val isValid = isValid()
                    error = null
                    if (!isValid) {
                        error = getErrorMessage(context)
                        EventBus.getDefault().post(InvalidFieldEvent(this@AbstractListRenderer))
                    } else if (isValid) {
                        EventBus.getDefault().post(ValidFieldEvent(this@AbstractListRenderer))
                    }
                    if (isValid && this@AbstractListRenderer.view.hasFocus()) {
                        // Focus moves on only after a valid choice made while the spinner holds
                        // focus.
                        EventBus.getDefault().post(NextFocusEvent(this@AbstractListRenderer))
                    }
                }
                isInitialized = true
            }
        }
    }

    /**
     * Open so that subclasses can react to the adapter index of the selection.
     */
    internal open fun onSelectedItemPosition(position: Int) {
        (adapter as ItemAdapter).selectedItemPosition = position
    }

    override var error: CharSequence?
        get() = view.error
        set(error) {
        view.error = error
        // Setting an error reddens the floating label and the selected row's text. Clearing it
        // resets only the label colour, so the row text keeps its colour.
        if (error != null) {
            view.setFloatingLabelColor(ContextCompat.getColor(context, R.color.payment_sdk_input_error_message))
            viewSelected?.let {
                if (it is TextView) {
                    it.setTextColor(ContextCompat.getColor(context, R.color.payment_sdk_input_error_message))
                }
            }
        } else {
            view.setFloatingLabelColor(ContextCompat.getColor(context, R.color.payment_sdk_graylyra))
        }
    }

    private fun onFocusChangeListener() {
        view.isFocusable = true
        view.isFocusableInTouchMode = true

        view.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                GraphicUtil.closeSoftKeyboard(view)

                // The focus event is posted only when a row is selected, not when the position is
                // INVALID_POSITION.
                if (view.selectedItemPosition != AdapterView.INVALID_POSITION) {
                    EventBus.getDefault().post(FieldFocusEvent(this@AbstractListRenderer))
                }

                view.setThickness(2F)
                view.setThicknessError(2F)
                // Clicking the view on focus gain opens the dropdown, so a single focus step shows
                // the choices.
                v.performClick()
            } else {
                view.setThickness(1.5F)
                view.setThicknessError(1.5F)

                // On focus loss a valid value posts the focus event, and an invalid one shows the
                // error message without posting any event.
                error = null
                if (isValid()) {
                    EventBus.getDefault().post(FieldFocusEvent(this@AbstractListRenderer))
                } else {
                    error = getErrorMessage(context)
                }
            }
        }
    }

    override fun cleanOnError() {
        if(field.isClearOnError) {
            // Clears the selection only for fields marked to clear on error, which makes the
            // spinner report that nothing is selected.
            view.setSelection(AdapterView.INVALID_POSITION)
        }
    }
}
