/*
 * Backs a spinner of brand logos. There is one row per Brand in brands, and each row is inflated
 * from the brand selector layout and shows that brand's drawable.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.ixleria.sdk.R
import com.ixleria.sdk.model.Brand

class BrandSelectorAdapter(val context: Context, var brands: List<Brand>) : BaseAdapter() {

    val mInflater: LayoutInflater

    init {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        return brands.size
    }

    /**
     * Always null, and getItemId is always 0, so callers must read the chosen brand from brands by
     * position.
     */
    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * A recycled convertView is reused as it is, and only the logo image is replaced. After brands
     * is swapped, rows redraw only once notifyDataSetChanged is called.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Use the inflater's inflate method to get a new view.
        val view: View = convertView
            ?: mInflater.inflate(R.layout.payment_sdk_spinner_brand_selector_layout, parent, false)

        val imageView = view.findViewById<ImageView>(R.id.spinnerBrandLogo)
        imageView.setImageResource(brands[position].drawableId)

        return view
    }
}
