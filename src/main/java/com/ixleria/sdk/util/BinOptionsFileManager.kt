package com.ixleria.sdk.util

import android.content.Context
import com.ixleria.sdk.engine.paymentForm.renderer.FirstInstallmentDelayRenderer
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the BIN options file: a JSON object whose keys are BIN prefixes and whose values give the
 * highest installment count ("cuotas") and the longest first-installment delay ("delay") offered to
 * cards starting with that prefix, e.g. {"450799": {"cuotas": 12, "delay": 3}}. A card takes the
 * entry of the longest prefix it starts with. The file is the downloaded copy, else the bundled one.
 */
object BinOptionsFileManager {
    private const val CUOTAS = "cuotas"
    private const val DELAY = "delay"

    /**
     * The highest installment count for the card number, or 0 when it has none.
     */
    fun getCuotasForBin(context: Context, bin: String): Int {
        // 0 when the card has no entry, the entry has no count, or the file cannot be read or
        // parsed.
        return getOptionsForBin(context, bin)?.optInt(CUOTAS, 0) ?: 0
    }

    /**
     * The longest first-installment delay for the card number, or -1 when it has none.
     */
    fun getDelayForBin(context: Context, bin: String): Int {
        return getOptionsForBin(context, bin)?.optInt(DELAY, -1) ?: -1
    }

    private fun getOptionsForBin(context: Context, bin: String): JSONObject? {
        // Spaces are removed, so "4507 9912" matches the prefix "450799".
        val pan = bin.replace(" ", "")
        return try {
            // The file is read and parsed again on every call.
            val binOptions = JSONObject(FirstInstallmentDelayRenderer.getBinOptionsFileContent(context))
            // For "4507991234", the keys "45" and "450799" both match, and "450799" is taken.
            val prefix = binOptions.keys().asSequence()
                .filter { it.isNotEmpty() && pan.startsWith(it) }
                .maxByOrNull { it.length }
            // A matching key whose value is not an object gives null, and so the defaults.
            prefix?.let { binOptions.optJSONObject(it) }
        } catch (e: IOException) {
            SdkLogger.warning("BIN options file cannot be read", e)
            null
        } catch (e: JSONException) {
            SdkLogger.warning("BIN options file is not valid", e)
            null
        }
    }
}
