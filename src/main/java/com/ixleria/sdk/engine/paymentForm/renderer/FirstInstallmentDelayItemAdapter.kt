/*
 * Feeds a spinner of first-installment delay choices. Each Item's key picks the wording, and its
 * value fills in the number of the delay. The closed spinner shows the choice in a FontFitTextView
 * that shrinks its text to fit the width. Dropdown rows get a fixed height and highlight the row
 * at selectedItemPosition, which the caller must set. FontFitTextView binary-searches a text size
 * whenever its text or width changes.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.ixleria.sdk.R
import com.ixleria.sdk.model.dna.Item
import com.ixleria.sdk.util.GraphicUtil

class FirstInstallmentDelayItemAdapter(context: Context, internal val items: List<Item>) :
    ArrayAdapter<Item>(context, android.R.layout.simple_spinner_item, items) {

    // Item sélectionné
    internal var selectedItemPosition = -1

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent) as TextView

        view.height = GraphicUtil.getDimension(context, R.dimen.payment_sdk_list_item_dropview_height)
        view.gravity = Gravity.CENTER_VERTICAL

        if (selectedItemPosition == position) {
            view.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.payment_sdk_listrenderer_selected_item
                )
            )
        } else {
            // Dropdown rows are recycled, so the highlight must be cleared on every row that is
            // not the selected one.
            view.background = null
        }

        return buildView(view, position)
    }

    /**
     * A new FontFitTextView is built on every call. The view from super is only used to copy its
     * top, right and bottom padding.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView

        val fitTextView = FontFitTextView(context)

        fitTextView.setPadding(
            GraphicUtil.getDimension(context, R.dimen.payment_sdk_list_item_left_padding),
            view.paddingTop,
            view.paddingRight,
            view.paddingBottom
        )
        return buildView(fitTextView, position)
    }

    private fun buildView(view: TextView, position: Int): View {
        // The key must parse as an Int, or toInt throws. Key 0 shows the no-delay text, key 1 the
        // single-delay text, and any other key formats the N-delay text with the item's value.
        val spinnerValue = items[position].key.toInt()
        val delay = items[position].value
        when (spinnerValue) {
            0 -> view.text = context.getString(R.string.payment_sdk_first_installment_no_delay)
            1 -> view.text = context.getString(R.string.payment_sdk_first_installment_1_delay)
            else -> view.text = context.getString(
                R.string.payment_sdk_first_installment_N_delay,
                delay
            )
        }
        return view
    }

    class FontFitTextView : AppCompatTextView {
        var MAX_SIZE = 45f

        /**
         * Binary search on text size in pixels, between 2 and MAX_SIZE, stopping once the range is
         * at most 0.5. With bounds 2 and 45 the first try is 23.5: if the text is too wide the
         * upper bound drops to 23.5 and 12.75 is tried next. The largest size found narrower than
         * the available width is applied, and 2 is used if nothing fits.
         */
        private fun refitText(text: String, textWidth: Int) {
            // A width of 0, as before layout, leaves the text size untouched.
            if (textWidth <= 0) return

            val sizeToFit = textWidth - this.paddingLeft - this.paddingRight

            mTestPaint.set(this.paint) // Paint object to track the current state

            var bestFit = 2f
            var upperBound = MAX_SIZE

            // The upper bound starts at MAX_SIZE for each fit and is lowered to each size found
            // too big
            while (upperBound - bestFit > 0.5f) {
                val attemptSize = (upperBound + bestFit) / 2
                mTestPaint.textSize = attemptSize
                val currentWidth = mTestPaint.measureText(text)
                when {
                    currentWidth < sizeToFit -> bestFit = attemptSize
                    currentWidth >= sizeToFit -> upperBound = attemptSize
                }
            }

            setTextSize(TypedValue.COMPLEX_UNIT_PX, bestFit)
        }

        /**
         * Uses the width from the measure spec instead of the measured width, fits the text to it,
         * then keeps the height measured by super.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)

            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = measuredHeight
            refitText(this.text.toString(), width)
            setMeasuredDimension(width, height)
        }

        override fun onTextChanged(text: CharSequence, start: Int, before: Int, after: Int) {
            refitText(text.toString(), this.width)
        }

        /**
         * Only a change in width triggers a refit, since height plays no part in the fit.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            if (w != oldw) {
                refitText(this.text.toString(), w)
            }
        }

        /**
         * A scratch copy of the view's paint, so trying sizes never changes the paint the view
         * draws with. It is declared before the init block because initialisers run in order and
         * initialise() copies into it.
         */
        private var mTestPaint: Paint = Paint()

        init {
            initialise()
        }

        constructor(context: Context?) : super(context!!)

        constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

        private fun initialise() {
            mTestPaint.set(this.paint)
        }
    }
}
