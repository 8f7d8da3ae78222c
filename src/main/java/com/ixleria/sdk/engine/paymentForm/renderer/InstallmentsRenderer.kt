/*
 * Renders a payment-form field as a selectable installments list and reports the user's choice.
 * Each field value is a colon-separated record (count, total amount, interest type, label, card
 * code). getItemWithLabel turns each record into a display label and drops any record it cannot
 * label. initAdapter either uses those records or, when a "DYNAMIC" entry and a bin are present,
 * builds plain counts from BinOptionsFileManager. The constructor then binds a default value and
 * may lock the list, and onSelectedItemPosition posts EventBus events for each selection.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.event.InstallmentSelectedEvent
import com.ixleria.sdk.engine.paymentForm.event.WithInstallmentSelectedEvent
import com.ixleria.sdk.engine.paymentForm.event.WithoutInstallmentSelectedEvent
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractListRenderer
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.dna.Item
import com.ixleria.sdk.util.BinOptionsFileManager
import com.ixleria.sdk.util.CurrencyUtil
import com.ixleria.sdk.util.ErrorTracker
import com.ixleria.sdk.util.GraphicUtil
import io.sentry.SentryLevel
import java.util.Locale
import org.greenrobot.eventbus.EventBus

internal class InstallmentsRenderer(
    val context: Context,
    binder: Binder,
    field: Field,
    val currency: String,
    private val bin: String,
) : AbstractListRenderer(context, binder, field) {

    companion object {
        /**
         * Splits each item value into its parts: index 0 is the count, 1 the total amount, 2 the
         * interest type, 3 the label and 4 the card code.
         */
        const val VALUE_SEPARATOR = ":"
    }

    private enum class Status {
        NORMAL, NO_INSTALLMENT
    }

    /**
     * initAdapter sets this to NO_INSTALLMENT when the bin yields no installment count, and the
     * init block reads it to lock the list on single payment.
     */
    private var currentStatus = Status.NORMAL

    init {
        initRenderer()
        setId()

        // With no labelled items the field is hidden and bound to "1", so the form still carries a
        // value.
        if (adapter.count == 0) {
            view.visibility = View.GONE
            binder.bind("1")
        }

        // The right margin leaves room for the help button's enlarged touch area. The cast assumes
        // the view's parent uses margin layout params.
        val lp = view.layoutParams as ViewGroup.MarginLayoutParams
        lp.setMargins(
            0,
            0,
            GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_increased_area),
            0
        )
        view.requestLayout()

        // Binds "-1" (the single-payment key), selects it and disables the view so the user cannot
        // change it.
        if (currentStatus == Status.NO_INSTALLMENT) {
            binder.bind("-1")
            setSelection(0)
            view.isEnabled = false
            view.isFocusable = false
        }
    }

    override fun initAdapter(): ArrayAdapter<Item> {
        val items: MutableList<Item> = field.values
        // A "DYNAMIC" entry means the counts come from the card bin rather than from the field's
        // own records. Without a bin, the records are used as they are.
        val dynamicInstallment = items.firstOrNull { it.key == "DYNAMIC" }
        if (dynamicInstallment != null && bin.isNotEmpty()) {
            val cuotasMaxCount = BinOptionsFileManager.getCuotasForBin(view.context, bin)
            if (cuotasMaxCount > 0) {
                val cuotasList = mutableListOf<Item>()
                cuotasList.add(Item("-1", context.getString(R.string.payment_sdk_single_payment)))
                for (i in 1..cuotasMaxCount) {
                    // "$i::::" splits into count i with an empty amount, interest type, label and
                    // card code. The label therefore comes from the simple_singular or
                    // simple_plural string, e.g. 3 uses simple_plural.
                    getItemWithLabel(Item(i.toString(), "$i::::"))?.let {
                        cuotasList.add(it)
                    }
                }
                adapter = InstallmentItemAdapter(view.context, cuotasList)
                currentStatus = Status.NORMAL
            } else {
                // A zero or negative count from the bin leaves only single payment.
                val singlePaymentList = mutableListOf<Item>()
                singlePaymentList.add(Item("-1", context.getString(R.string.payment_sdk_single_payment)))
                adapter = InstallmentItemAdapter(view.context, singlePaymentList)
                currentStatus = Status.NO_INSTALLMENT
            }
        } else {
            val itemsWithLabel = getItemsWithLabel(items)
            adapter = InstallmentItemAdapter(view.context, itemsWithLabel)
        }

        return adapter
    }

    private fun getItemsWithLabel(items: MutableList<Item>): List<Item> {
        val list = mutableListOf<Item>()
        for (item in items) {
            getItemWithLabel(item)?.let { list.add(it) }
        }
        return list
    }

    private fun getItemWithLabel(item: Item): Item? {
        try {
            val key = item.key
            // Fewer than four parts makes the indexing below throw; the exception is caught and
            // the item is dropped. Example: "3:1500.5:0:" gives count 3, amount 1500.5, interest
            // type 0 and an empty label, so the without_int_plural resource is used.
            val parts = item.value.split(VALUE_SEPARATOR, ignoreCase = true, limit = 6)
            val count = toInt(parts[0])
            val totalAmount = toFloat(parts[1])
            val interestType = toInt(parts[2])
            var label = parts[3]

            val resName = constructResName(count, interestType)
            val labelResId = context.resources.getIdentifier(resName, "string", context.packageName)

            // The "-1" key gets the fixed single-payment label, though its record must still have
            // four parts to reach this point.
            if (key == "-1") {
                return Item(key, context.getString(R.string.payment_sdk_single_payment))
            }

            if (label.isNotBlank()) {
                return Item(key, label)
            }

            // A missing resource is reported as a warning, and the item is dropped from the list
            // rather than shown unlabelled.
            if (labelResId == 0) {
                ErrorTracker.send(
                    InstallmentsRenderer::class.java,
                    "$resName doesn't exist in string resource and label is empty",
                    SentryLevel.WARNING
                )
                return null
            }

            // toLong truncates, so 1500.5 is formatted as 1500. An unparsable amount passes null
            // into the format arguments.
            val amount = if (totalAmount != null) {
                CurrencyUtil.formatCurrencyAmount(
                    amount = totalAmount.toLong(),
                    currencyNumericCode = currency,
                    locale = Locale.getDefault()
                )
            } else null

            // The format arguments are the count, the currency code and the formatted amount, in
            // that order.
            label = context.getString(labelResId, count, currency, amount)
            return Item(key, label)
        } catch (e: Exception) {
            return null
        }
    }

    private fun toInt(value: String): Int? = try {
        value.toInt()
    } catch (e: Exception) {
        null
    }

    private fun toFloat(value: String): Float? = try {
        value.toFloat()
    } catch (e: Exception) {
        null
    }

    /**
     * Builds the resource name from interest types 0 to 4, where null means a simple label. Only a
     * count of exactly 1 is singular, so a null count gives plural. Any other type leaves just the
     * prefix.
     */
    private fun constructResName(occurrences: Int?, interestType: Int?): String {
        val isSingular = occurrences == 1
        var resName = "payment_sdk_field_installments_"

        resName += when (interestType) {
            null -> {
                if (isSingular) "simple_singular" else "simple_plural"
            }

            0 -> {
                if (isSingular) "without_int_singular" else "without_int_plural"
            }

            1 -> {
                if (isSingular) "with_int_singular" else "with_int_plural"
            }

            2 -> {
                if (isSingular) "with_cuotas_singular" else "with_cuotas_plural"
            }

            3 -> {
                if (isSingular) "with_mini_cuotas_singular" else "with_mini_cuotas_plural"
            }

            4 -> {
                if (isSingular) "with_tasa_0_singular" else "with_tasa_0_plural"
            }

            else -> ""
        }
        return resName
    }

    override fun onSelectedItemPosition(position: Int) {
        // Stores the chosen position on the adapter before any events are posted.
        val adapter = adapter as InstallmentItemAdapter
        adapter.selectedItemPosition = position

        try {
            // Finds the original record by key and reads its fifth part as the card code. A key
            // absent from field.values, or a record with fewer than five parts, throws and posts
            // the DEFAULT brand instead. An empty card code posts nothing.
            val selectedValue = field.values.first {
                it.key == adapter.getItem(position)!!.key
            }
            val cardCode = selectedValue.value.split(VALUE_SEPARATOR)[4]
            if (cardCode.isNotEmpty()) {
                EventBus.getDefault().post(InstallmentSelectedEvent(cardCode))
            }
        } catch (e: Exception) {
            EventBus.getDefault().post(InstallmentSelectedEvent(BrandEnum.DEFAULT.name))
        }

        if (position >= 0 && position < adapter.count) {
            val item = adapter.getItem(position)
            // Keys compare as strings: "-1" and "0" do not sort after "0", while "1" and "12" do,
            // so single payment posts the without-installment event.
            if (item?.key!! > "0") {
                EventBus.getDefault().post(WithInstallmentSelectedEvent())
            } else {
                EventBus.getDefault().post(WithoutInstallmentSelectedEvent())
            }
        } else {
            EventBus.getDefault().post(WithoutInstallmentSelectedEvent())
        }
    }

    override val contentDescription: String get() = view.context.getString(R.string.payment_sdk_content_desc_installments)
}
