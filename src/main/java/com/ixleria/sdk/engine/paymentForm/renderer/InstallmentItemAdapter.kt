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

/**
 * Spinner adapter for installment items. Extends ArrayAdapter.
 */
internal class InstallmentItemAdapter(context: Context, private val items: List<Item>) :
	ArrayAdapter<Item>(context, android.R.layout.simple_spinner_item, items) {

	/**
	 * -1 means no row is highlighted until a selection is reported.
	 */
	internal var selectedItemPosition = -1

	init {
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
	}

	/**
	 * Overrides the original method to build the view.
	 * @return view to be set.
	 */
	override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
		val dropDownView = super.getDropDownView(position, convertView, parent) as TextView
		dropDownView.height = GraphicUtil.getDimension(context, R.dimen.payment_sdk_list_item_dropview_height)
		dropDownView.gravity = Gravity.CENTER_VERTICAL

		// Only the selected row gets the highlight; a recycled row loses it.
		if (selectedItemPosition == position) {
			dropDownView.setBackgroundColor(
				ContextCompat.getColor(
					context,
					R.color.payment_sdk_listrenderer_selected_item
				)
			)
		} else {
			dropDownView.background = null
		}

		return buildView(dropDownView, position)

	}


	/**
	 * Overrides the original method to build the view.
	 * @return view to be set.
	 */
	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		val textView = super.getView(position, convertView, parent) as TextView

		// A new view is made on every call, so the recycled view is used only to copy its padding.
		val fitTextView = FontFitTextView(context)

		fitTextView.setPadding(
			GraphicUtil.getDimension(context, R.dimen.payment_sdk_list_item_left_padding),
			textView.paddingTop,
			textView.paddingRight,
			textView.paddingBottom
		)
		return buildView(fitTextView, position)
	}


	/**
	 * This method builds the view to be set to this object.
	 *
	 * @param v The current view.
	 * @param position The position.
	 * @return The view builded.
	 */
	private fun buildView(v: TextView, position: Int): View {
		val item: Item = items[position]

		v.text = item.value

		return v
	}

	class FontFitTextView : androidx.appcompat.widget.AppCompatTextView {

		/**
		 * This is the upper bound that each search starts from.
		 */
		var MAX_SIZE = 45.0f
		private var mTestPaint = Paint()

		constructor(context: Context?) : super(context!!) {
			initialise()
		}

		constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
			initialise()
		}

		private fun initialise() {
			mTestPaint.set(this.paint)
		}

		// Binary search for the largest text size that fits the available width; lowers its upper bound, from MAX_SIZE, when it does not fit
		private fun refitText(text: String, textWidth: Int) {
			// Before layout the width is 0, so fitting waits for onMeasure or onSizeChanged.
			if (textWidth <= 0) return

			val targetWidth = textWidth - this.paddingLeft - this.paddingRight
			mTestPaint.set(this.paint)
			var low = 2.0f
			var high = MAX_SIZE

			// The search stops within half a pixel. With MAX_SIZE 45 and low 2, the first try is
			// 23.5, and it keeps halving from there.
			while ((high - low) > 0.5f) {
				var size = (high + low) / 2

				mTestPaint.setTextSize(size)

				if (mTestPaint.measureText(text) >= targetWidth) {
					high = size
				} else {
					low = size
				}

			}
			// low is the largest size measured to fit, or 2 when none fits.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, low)
		}

		override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec)
			val height = measuredHeight
			val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
			this.refitText(this.text.toString(), parentWidth)
			// The width is taken straight from the spec, whatever the text needs, so the text is
			// scaled to the space rather than the view growing.
			setMeasuredDimension(parentWidth, height)
		}

		override fun onTextChanged(text: CharSequence, start: Int, before: Int, after: Int) {
			this.refitText(text.toString(), this.width)
		}

		override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
			if (w != oldw) {
				this.refitText(this.text.toString(), w)
			}
		}

	}
}
