/*
 * Shows a custom bottom-anchored keyboard with a month grid and a year grid for entering a card
 * expiration date, and writes each tap into the attached ExpirationDateRenderer. The fragment
 * works only when renderer and customContext are assigned before it is shown; without a renderer
 * it builds a plain dialog and dismisses itself. Picking the current year greys out months already
 * past, and picking a past month greys out the current year, so the two grids cross-update through
 * the click listeners. When the renderer reports isCompleted, the fragment clears isShown,
 * dismisses itself and moves focus on.
 */
package com.ixleria.sdk.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.ixleria.sdk.R
import com.ixleria.sdk.databinding.PaymentSdkExpirationDateKeyboardBinding
import com.ixleria.sdk.engine.paymentForm.renderer.ExpirationDateRenderer
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.setSafeOnClickListener

import java.util.ArrayList
import java.util.Calendar

internal class ExpirationDateKeyboardFragment : DialogFragment() {

    private var _binding: PaymentSdkExpirationDateKeyboardBinding? = null
    /**
     * Must be assigned before the view is created whenever renderer is set, because onViewCreated
     * reads it and lateinit throws if it is unset.
     */
    internal lateinit var customContext: Context
    private lateinit var monthAdapter: ExpirationDateItemAdapter
    private lateinit var yearAdapter: ExpirationDateItemAdapter
    internal var renderer: ExpirationDateRenderer? = null

    /**
     * Valid only between onCreateView and onDestroyView, since _binding is nulled on view
     * destruction.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        // A keyboard recreated after rotation has no renderer and closes itself in onViewCreated;
        // otherwise the soft keyboard is closed so it does not overlap this custom keyboard.
        renderer?.let { GraphicUtil.closeSoftKeyboard(it.view) }
        // Passing null makes the base class ignore any saved state, which matches
        // onSaveInstanceState storing nothing.
        super.onCreate(null)

        setStyle(STYLE_NORMAL, R.style.PaymentSdkFullScreenDialogStyle)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        super.onCreateView(inflater, container, savedInstanceState)
        _binding = PaymentSdkExpirationDateKeyboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * An IllegalStateException from the base show is swallowed, so in that case the call simply
     * shows nothing.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (e: IllegalStateException) {
            // ignored
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Only the custom dialog reports outside touches to the renderer; the fallback plain
        // dialog is dismissed later in onViewCreated.
        return renderer?.let { ExpirationDateDialog(requireActivity(), theme, it) } ?: super.onCreateDialog(savedInstanceState)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Requires a renderer; cancelling (e.g. back press) clears its shown flag just as
        // completion does.
        renderer!!.isShown = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (null != dialog && null != renderer) {
            dialog!!.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialog!!.window?.setGravity(Gravity.BOTTOM)

            val height = customContext.resources.getDimension(R.dimen.payment_sdk_expiration_date_keyboard_height).toInt()
            // Replaces the WRAP_CONTENT height set above with the fixed keyboard height dimension.
            dialog!!.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, height)
            dialog!!.window?.attributes?.windowAnimations = R.style.PaymentSdkExpirationDateKeyboardAnimations

            // Not-touch-modal lets touches outside the window reach the screen behind, and
            // together with watch-outside-touch it lets ExpirationDateDialog see ACTION_OUTSIDE.
            dialog!!.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            )
            // Receive touches outside the dialog so it can be closed
            dialog!!.window?.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)

            monthAdapter = ExpirationDateItemAdapter(
                customContext,
                MONTHS,
                onMonthClickListener,
                resources.getString(R.string.payment_sdk_content_desc_expirationDateMonth)
            )
            binding.expirationMonthGridView.adapter = monthAdapter

            // Calendar.MONTH is zero-based, so when currentMonth is 3 the positions 0, 1 and 2
            // (months 01–03) are listed as past months.
            for (i in 0 until currentMonth) {
                monthsToDisable.add(i)
            }

            val yearList: MutableList<String> = ArrayList()
            // The inclusive range gives 31 entries, with the current year at position 0 and
            // currentYear + 30 last.
            for (i in 0..supportedYearsCount) {
                yearList.add((currentYear + i).toString())
            }
            yearAdapter = ExpirationDateItemAdapter(
                customContext,
                yearList,
                onYearClickListener,
                resources.getString(R.string.payment_sdk_content_desc_expirationDateYear)
            )
            binding.expirationYearGridView.adapter = yearAdapter

            initSelectedValues()
        } else {
            // If dialog not initialized, close it.
            dismissAllowingStateLoss()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        //do nothing
    }

    private fun initSelectedValues() {
        // The value is read as month/year with a full four-digit year; for "05/" plus currentYear
        // + 2, month position 4 and year position 2 are selected.
        val date = renderer!!.value
        if (date.contains('/')) {
            val dates = date.split("/")
            val month = dates[0]
            val year = dates[1]

            if (month.isNotBlank()) {
                // A non-numeric part would make toInt throw, and a year before currentYear gives a
                // negative position that matches no item.
                monthAdapter.setSelected(month.toInt() - 1)
                disableYearIfNeeded(month.toInt() - 1)
            }
            if (year.isNotBlank()) {
                yearAdapter.setSelected(year.toInt() - currentYear)
                disableMonthsIfNeeded(year.toInt() - currentYear)
            }
        }
    }

    /**
     * A month earlier than the current one cannot expire this year, so position 0 (the current
     * year) is disabled; otherwise no year is.
     */
    private fun disableYearIfNeeded(monthPosition: Int) {
        if (monthsToDisable.contains(monthPosition)) {
            yearAdapter.setDisabled(yearToDisable)
        } else {
            yearAdapter.setDisabled(ArrayList())
        }
    }

    private fun disableMonthsIfNeeded(yearPosition: Int) {
        // Position 0 is the current year: its past months are disabled
        if (yearPosition == 0) {
            monthAdapter.setDisabled(monthsToDisable)
        } else {
            monthAdapter.setDisabled(ArrayList())
        }
    }

    /**
     * Grid positions are zero-based, so position 0 is month 1.
     */
    private var onMonthClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        renderer!!.setMonth(position + 1)
        disableYearIfNeeded(position)
        checkAndChangeFocus()
    }

    private var onYearClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        renderer!!.setYear(currentYear + position)
        disableMonthsIfNeeded(position)
        checkAndChangeFocus()
    }

    private fun checkAndChangeFocus() {
        // The flag is cleared before dismissing, and focus moves only after the keyboard is gone.
        if (renderer!!.isCompleted) {
            renderer!!.isShown = false
            dismiss()
            renderer!!.focusNextView()
        }
    }

    private val MONTHS = listOf("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12")
    private val currentYear = Calendar.getInstance()[Calendar.YEAR]
    /**
     * Holds only position 0, the current year in yearList.
     */
    private val yearToDisable: List<Int> = mutableListOf(0)
    private val currentMonth = Calendar.getInstance()[Calendar.MONTH]
    /**
     * Filled in onViewCreated and shared with both adapters as the past-month list.
     */
    private val monthsToDisable: MutableList<Int> = ArrayList()

    // Will support 30 years after the current one
    private val supportedYearsCount: Int = 30

    companion object {
        var TAG: String = "ExpirationDateKeyboardFragment"
    }

    /**
     * Keeps one selected position and a list of disabled positions; a selected item is always
     * drawn highlighted, even if it is also disabled.
     */
    class ExpirationDateItemAdapter(
        private val customContext: Context, objects: List<String>,
        private val onClickListener: AdapterView.OnItemClickListener, private val contentDescription: String
    ) : ArrayAdapter<String?>(
        customContext, R.layout.payment_sdk_expiration_date_keyboard_item, objects
    ) {
        private var mSelectedPosition = -1
        private var mDisabledPositions: List<Int> = ArrayList()
        private val mSelectedItemBackground: ShapeDrawable

        internal fun setSelected(position: Int) {
            mSelectedPosition = position
            notifyDataSetChanged()
        }

        internal fun setDisabled(disabledPositions: List<Int>) {
            mDisabledPositions = disabledPositions
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Assumes the item layout's root view is a TextView.
            val view = super.getView(position, convertView, parent) as TextView
            // Views are recycled, so enabled state and colours are reset on every bind instead of
            // kept from a previous position.
            view.isEnabled = true
            view.contentDescription = contentDescription + " " + view.text
            if (mSelectedPosition == position) {
                view.background = mSelectedItemBackground
            } else {
                view.setBackgroundResource(android.R.color.transparent)
                if (mDisabledPositions.contains(position)) {
                    view.isEnabled = false
                    view.setTextColor(
                        ContextCompat.getColor(
                            customContext,
                            R.color.payment_sdk_expiration_date_keyboard_disable_text
                        )
                    )
                } else {
                    view.setTextColor(
                        ContextCompat.getColor(
                            customContext,
                            R.color.payment_sdk_expiration_date_keyboard_title_text
                        )
                    )
                }
            }
            // The item's own click handler changes the selection, then forwards to the fragment
            // listener with a null parent, so the listener must not use that argument.
            view.setSafeOnClickListener { v: View ->
                mSelectedPosition = position
                notifyDataSetChanged()

                if (isHapticFeedbackEnabled) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                }

                onClickListener.onItemClick(null, v, position, position.toLong())
            }
            return view
        }

        private val isHapticFeedbackEnabled: Boolean
            get() {
                // Respect the system haptic feedback setting
                val value = Settings.System.getInt(customContext.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0)
                return value != 0
            }

        init {
            val radius = GraphicUtil.getDimension(
                customContext,
                R.dimen.payment_sdk_expiration_date_item_selected_background_radius
            ).toFloat()
            // Eight equal values round all four corners with the same radius.
            val drawable = ShapeDrawable(RoundRectShape(FloatArray(8) { radius }, null, null))
            val tv = TypedValue()
            drawable.setColorFilter(
                if (customContext.theme.resolveAttribute(R.attr.PaymentSDK_PrimaryColor, tv, true)) {
                    tv.data
                } else {
                    ContextCompat.getColor(
                        customContext,
                        R.color.payment_sdk_PrimaryColor
                    )
                }, PorterDuff.Mode.SRC_ATOP
            )
            mSelectedItemBackground = drawable
        }
    }

    class ExpirationDateDialog(context: Context, themeResId: Int, private val renderer: ExpirationDateRenderer) :
        Dialog(context, themeResId) {

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Outside touches come in because of FLAG_WATCH_OUTSIDE_TOUCH; returning false leaves
            // every event unconsumed.
            if (event.action == MotionEvent.ACTION_OUTSIDE) {
                renderer.closeWhenClickOutside()
            }
            return false
        }
    }
}
