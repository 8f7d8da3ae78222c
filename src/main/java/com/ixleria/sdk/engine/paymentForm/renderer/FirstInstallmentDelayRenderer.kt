/*
 * Builds a disabled or enabled spinner of first-installment delay choices for a payment form
 * field. When the field has a value keyed "DYNAMIC" and a card bin is given, the choices are 0 up
 * to the maximum delay BinOptionsFileManager reports for that bin; otherwise they come from the
 * field's own values. initAdapter records a Status alongside the adapter, and the init block reads
 * that status to lock the selection at 0 or unlock it. The companion reads the binOptions.json
 * text from app storage, falling back to the bundled assets.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractListRenderer
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.dna.Item
import com.ixleria.sdk.util.BinOptionsFileManager
import com.ixleria.sdk.util.GraphicUtil
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader

class FirstInstallmentDelayRenderer(context: Context, binder: Binder, field: Field, bin: String) :
    AbstractListRenderer(context, binder, field) {
    /**
     * Set by initAdapter and by the two selection methods; DELAY_0 means the spinner is locked on
     * its first row.
     */
    private var currentStatus = Status.NORMAL
    private val currentBin: String = bin

    init {
        initRenderer()
        setId()
        (view.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
            0,
            0,
            GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_increased_area),
            0
        )
        view.requestLayout()

        // With more than one choice anInstallmentIsSelected enables the spinner; with a single
        // choice it falls through to noInstallmentSelected as well.
        if (currentStatus == Status.DELAY_0) {
            noInstallmentSelected()
        } else {
            anInstallmentIsSelected()
        }
    }

    override fun initAdapter(): ArrayAdapter<Item> {
        // Dynamic mode needs both the DYNAMIC marker value and a non-empty bin; otherwise the
        // static branch is used.
        if ((field.values.find { it.key == "DYNAMIC" } != null) && currentBin.isNotEmpty()) {
            val delay = BinOptionsFileManager.getDelayForBin(view.context, currentBin)
            if (delay > -1) {
                val delayList = ArrayList<Item>()
                // A delay of 3 yields the items "0", "1", "2", "3"; a delay of 0 yields only "0",
                // which sets DELAY_0 below.
                for (i in 0..delay) {
                    delayList.add(i, Item(i.toString(), i.toString()))
                }
                adapter = FirstInstallmentDelayItemAdapter(view.context, delayList)
                if (delayList.size == 1) {
                    currentStatus = Status.DELAY_0
                } else {
                    currentStatus = Status.NORMAL
                }
            } else {
                // A negative delay from the bin lookup still gives one "0" choice, so the spinner
                // is never empty.
                val delayList = ArrayList<Item>()
                delayList.add(Item("0", "0"))
                adapter = FirstInstallmentDelayItemAdapter(view.context, delayList)
                currentStatus = Status.DELAY_0
            }
        } else { // static mode
            currentStatus = Status.NORMAL
            adapter = FirstInstallmentDelayItemAdapter(view.context, field.values)
        }

        return adapter
    }

    fun noInstallmentSelected() {
        currentStatus = Status.DELAY_0
        view.visibility = View.VISIBLE
        // The first row is selected before disabling, so the locked value is the first item, "0"
        // in dynamic mode.
        setSelection(0)
        view.isEnabled = false
        view.isFocusable = false
    }

    fun anInstallmentIsSelected() {
        if ((adapter as FirstInstallmentDelayItemAdapter).items.size > 1) {
            currentStatus = Status.NORMAL
            view.isEnabled = true
            view.isFocusable = true
        } else {
            noInstallmentSelected()
        }
    }

    override fun onSelectedItemPosition(position: Int) {
        (adapter as FirstInstallmentDelayItemAdapter).selectedItemPosition = position
    }

    override val contentDescription: String get() {
        return view.context.getString(R.string.payment_sdk_content_desc_first_installments_delay)
    }

    companion object {
    /**
     * This method reads the content of binOptions file.
     * @param context from which we call it.
     * @return String the file content.
     */
    @Throws(IOException::class)
    internal fun getBinOptionsFileContent(context: Context): String {
        var contentFile: String
        var reader: BufferedReader? = null
        try {
            // A file in app-private storage takes precedence over the asset of the same name.
            reader = BufferedReader(InputStreamReader(context.openFileInput("binOptions.json")))
            contentFile = reader.readText()

        } catch (e: FileNotFoundException) {
            // do reading, usually from the assets folder
            reader = context.assets.open("binOptions.json").bufferedReader()
            contentFile = reader.readText()
        } finally {
            // Closes whichever reader was opened last; an IOException from reading still
            // propagates after the close.
            reader?.close()
        }
        return contentFile
    }
    }

    private enum class Status {
        /**
         * The renderer is enabled and a delay can be chosen.
         */
        NORMAL,
        /**
         * The renderer is disabled and the first installment delay is set to 0.
         */
        DELAY_0

    }

}
