package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.SpinnerAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import com.ixleria.sdk.R

/**
 * A spinner drawn as a Material text field: an underline, the hint floating above a chosen value,
 * an error text under the line and a drop-down arrow on the right.
 *
 * While a hint is set it fills spinner position 0, so adapter item n sits at spinner position
 * n + 1 and getItemAtPosition(0) returns the hint, not an item. In the drop-down list the hint row
 * is shown, and can be picked to clear the choice, only when isDropDownHintViewDisplayed is true.
 */
class MaterialSpinner(context: Context) : AppCompatSpinner(context) {

    var hint: CharSequence? = null
        set(value) {
            field = value
            // Adding or removing the hint shifts every item by one position and changes the count,
            // so the list must refresh.
            hintAdapter?.notifyDataSetChanged()
            invalidate()
        }

    var error: CharSequence? = null
        set(value) {
            field = value
            // Only the drawing changes; the padding already reserves room for the thicker line and
            // the error text.
            invalidate()
        }

    var isDropDownHintViewDisplayed: Boolean = false
        private set

    private var hintAdapter: HintAdapter? = null

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val arrowPath = Path()

    private val errorColor = ContextCompat.getColor(context, R.color.payment_sdk_input_error_message)
    private var floatingLabelColor = Color.GRAY
    /**
     * Stored in pixels, as setHintTextSize takes them.
     */
    private var hintTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics).toInt()
    private var thickness = dp(1f)
    private var thicknessError = dp(2f)
    private var arrowSize = dp(12f)
    private val gap = dp(4f)

    init {
        // The line, label and arrow are drawn here, in place of the platform spinner background.
        background = null
        // A spinner is a ViewGroup, which skips onDraw by default; without this the line, label
        // and arrow are never drawn.
        setWillNotDraw(false)
        // Reserves room for the label, line, error and arrow before the first layout.
        updatePadding()
    }

    override fun setAdapter(adapter: SpinnerAdapter?) {
        // After wrapping, positions seen through the spinner are shifted by the hint row. A null
        // adapter leaves no wrapper.
        hintAdapter = adapter?.let { HintAdapter(it) }
        super.setAdapter(hintAdapter)
    }

    fun setIsDropDownHintViewDisplayed(displayed: Boolean) {
        isDropDownHintViewDisplayed = displayed
        // Only the hint row's drop-down view changes, but the rows must be rebuilt to show it.
        hintAdapter?.notifyDataSetChanged()
    }

    /**
     * Text size, in pixels, of the floating label and the error text.
     */
    fun setHintTextSize(size: Int) {
        hintTextSize = size
        updatePadding()
    }

    /**
     * Underline thickness in dp while there is no error.
     */
    fun setThickness(thickness: Float) {
        this.thickness = dp(thickness)
        updatePadding()
    }

    /**
     * Underline thickness in dp while an error is shown.
     */
    fun setThicknessError(thickness: Float) {
        thicknessError = dp(thickness)
        updatePadding()
    }

    /**
     * Colour of the floating label, the hint row and the line while there is no error.
     */
    fun setFloatingLabelColor(color: Int) {
        floatingLabelColor = color
        invalidate()
    }

    /**
     * Width of the arrow in pixels; 0 hides it.
     */
    fun setArrowSize(size: Float) {
        // Unlike the thicknesses, this is already in pixels and is not converted from dp.
        arrowSize = size
        updatePadding()
    }

    private fun dp(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    private val textHeight: Float
        get() {
            // Sets the shared paint's size as a side effect; onDraw sets the same size again.
            textPaint.textSize = hintTextSize.toFloat()
            return textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent
        }

    /**
     * Room above the value for the label, under it for the line and the error text, and on the
     * right for the arrow.
     */
    private fun updatePadding() {
        val right = if (arrowSize > 0) arrowSize + gap else 0f
        // Sized for the thicker line, so showing an error never changes the height. At density 2
        // with a 32px text height: 8 + 4 + 8 + 32 = 52px.
        val bottom = gap + maxOf(thickness, thicknessError) + gap + textHeight
        // Fractions are dropped by toInt.
        setPadding(0, (textHeight + gap).toInt(), right.toInt(), bottom.toInt())
        invalidate()
    }

    /**
     * True when a real item, not the hint row, is selected.
     */
    private val hasValue: Boolean
        get() = selectedItemPosition >= (if (hint != null) 1 else 0)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val currentError = error
        val lineColor = if (currentError != null) errorColor else floatingLabelColor
        val lineThickness = if (currentError != null) thicknessError else thickness
        // The line starts one gap below the value area.
        val lineTop = height - paddingBottom + gap

        linePaint.color = lineColor
        canvas.drawRect(0f, lineTop, width.toFloat(), lineTop + lineThickness, linePaint)

        textPaint.textSize = hintTextSize.toFloat()
        val ascent = textPaint.fontMetrics.ascent
        val label = hint
        // The label floats only once a value is chosen; until then the hint row shows the hint in
        // the value area.
        if (label != null && hasValue) {
            textPaint.color = floatingLabelColor
            val text = TextUtils.ellipsize(label, textPaint, width.toFloat(), TextUtils.TruncateAt.END)
            // A baseline at -ascent puts the top of the label at the top of the view.
            canvas.drawText(text, 0, text.length, 0f, -ascent, textPaint)
        }

        // An empty error draws no text, but being non-null it still makes the line thick and
        // error-coloured.
        if (!currentError.isNullOrEmpty()) {
            textPaint.color = errorColor
            val text = TextUtils.ellipsize(currentError, textPaint, width.toFloat(), TextUtils.TruncateAt.END)
            // The error text starts one gap below the line.
            canvas.drawText(text, 0, text.length, 0f, lineTop + lineThickness + gap - ascent, textPaint)
        }

        if (arrowSize > 0) {
            // A downward triangle, arrowSize wide, centred on the value.
            val left = width - arrowSize
            // Vertical centre of the value area, between the top and bottom padding.
            val centerY = (paddingTop + height - paddingBottom) / 2f
            arrowPath.reset()
            // Half as tall as it is wide: 12dp wide gives 6dp tall.
            arrowPath.moveTo(left, centerY - arrowSize / 4)
            arrowPath.lineTo(left + arrowSize, centerY - arrowSize / 4)
            arrowPath.lineTo(left + arrowSize / 2, centerY + arrowSize / 4)
            arrowPath.close()
            linePaint.color = lineColor
            canvas.drawPath(arrowPath, linePaint)
        }
    }

    /**
     * Puts the hint row in front of the items of the adapter given to the spinner.
     */
    private inner class HintAdapter(private val items: SpinnerAdapter) : BaseAdapter() {

        init {
            // Passes the wrapped adapter's changes on, so the spinner sees them in shifted
            // positions.
            items.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() {
                    notifyDataSetChanged()
                }

                override fun onInvalidated() {
                    notifyDataSetInvalidated()
                }
            })
        }

        /**
         * Read on each call, so setting or clearing the hint later shifts positions at once.
         */
        private val offset: Int
            get() = if (hint != null) 1 else 0

        override fun getCount(): Int = items.count + offset

        override fun getItem(position: Int): Any? =
            if (position < offset) hint else items.getItem(position - offset)

        /**
         * Ids are spinner positions, not the wrapped adapter's ids.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            if (position < offset) {
                // The hint view is built anew each time and never recycled.
                hintView()
            } else {
                items.getView(position - offset, itemView(convertView), parent)
            }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
            if (position >= offset) {
                items.getDropDownView(position - offset, itemView(convertView), parent)
            } else if (isDropDownHintViewDisplayed) {
                hintView()
            } else {
                // An empty row of no height keeps the hint out of the list.
                View(context).apply {
                    // Tagged so itemView never hands this row to the item adapter.
                    tag = HINT_ROW
                    // The drop-down is a list, which needs AbsListView layout params; a height of
                    // 0 hides the row.
                    layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0)
                }
            }

        /**
         * A spinner allows a single view type, so recycled rows may be hint rows; those must not
         * be handed to the item adapter, which expects its own views.
         */
        private fun itemView(convertView: View?): View? = convertView?.takeIf { it.tag != HINT_ROW }

        private fun hintView(): View = TextView(context).apply {
            tag = HINT_ROW
            text = hint
            setTextColor(floatingLabelColor)
            gravity = Gravity.CENTER_VERTICAL
            // 48dp, the usual minimum touch target height.
            minHeight = dp(48f).toInt()
            setSingleLine()
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    private companion object {
        const val HINT_ROW = "MaterialSpinner.hint"
    }
}
