/*
 * Adapts a field's list items for a spinner, showing each item's translated label when a string
 * resource exists for it and the item's own value otherwise. Both the closed view and the dropdown
 * rows come from ArrayAdapter's stock TextView layouts and are finished by buildView; dropdown
 * rows also highlight selectedItemPosition.
 */
package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ixleria.sdk.R
import com.ixleria.sdk.model.dna.Item
import com.ixleria.sdk.util.ErrorTracker
import com.ixleria.sdk.util.GraphicUtil

import io.sentry.SentryLevel

/**
 * @param context app context
 * @param items list of all items
 */
class ItemAdapter(context: Context, private val items: List<Item>, private val fieldName: String) :
    ArrayAdapter<Item>(context, android.R.layout.simple_spinner_item, items) {
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    /**
     * Position highlighted in the dropdown; -1 matches no row, so nothing is highlighted until it
     * is set.
     */
    internal var selectedItemPosition = -1

    /**
     * dropdown items display
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast holds because the stock spinner layouts are single TextViews.
        val v = super.getDropDownView(position, convertView, parent) as TextView
        // set the item height
        v.height = GraphicUtil.getDimension(this.context, R.dimen.payment_sdk_list_item_dropview_height)
        v.gravity = Gravity.CENTER_VERTICAL
        // set a different bg color for selected item
        if (selectedItemPosition == position) {
            v.setBackgroundColor(
                ContextCompat.getColor(
                    this.context,
                    R.color.payment_sdk_listrenderer_selected_item
                )
            )
        } else {
            // Rows are recycled, so a row that was highlighted must have its background cleared.
            v.background = null
        }

        return buildView(v, position)
    }

    /**
     *  selected item
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent) as TextView
        // set the same left padding as renderer input view
        v.setPadding(
            GraphicUtil.getDimension(this.context, R.dimen.payment_sdk_list_item_left_padding),
            v.paddingTop,
            v.paddingRight,
            v.paddingBottom
        )

        return buildView(v, position)
    }

    /**
     * getView and getDrowpdownView merged
     */
    private fun buildView(v: TextView, position: Int): View {
        val label = items[position].value
        val previousLabelKey = items[position].key

        // auto translation
        val resName = "payment_sdk_field_" + fieldName + "_" + previousLabelKey + "_label"
        val id = this.context.resources.getIdentifier(
            resName,
            "string",
            this.context.packageName
        )
        // getIdentifier returns 0 when no such resource exists, so the item's value is shown
        // instead and a blank value is reported as a warning.
        if (id != 0) {
            v.text =
                this.context.getString(id)
        } else {
            v.text = label
            if (label.isBlank()) {
                ErrorTracker.send(
                    this@ItemAdapter.javaClass,
                    "List $fieldName, $resName doesn't exist in string resource and label is empty",
                    SentryLevel.WARNING
                )
            }
        }
        // The spoken description follows whichever text was chosen above.
        v.contentDescription = v.text
        return v
    }
}
