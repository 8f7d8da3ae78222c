/*
 * Reads a contactless payment card over NFC while a payment dialog is showing, then fills the
 * dialog's card number and expiry. The host calls onResume to put the adapter into reader mode,
 * where each discovered tag starts a background task, and calls onPause to leave reader mode. The
 * task opens an IsoDep channel, hands it to the shared NfcProvider and lets an EmvTemplate parser
 * read the card. Back on the main thread it turns the expiry into a month/year Date, passes both
 * values to the fragment and vibrates. The activity and context are fetched from the fragment each
 * time they are needed.
 */
package com.ixleria.sdk.manager.nfc

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.AsyncTask
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.fragment.app.FragmentActivity
import com.ixleria.cards.nfc.recognizer.model.EmvCard
import com.ixleria.cards.nfc.recognizer.parser.EmvTemplate
import com.ixleria.sdk.util.SdkLogger
import com.ixleria.sdk.view.PaymentDialogFragment
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class LyraNfcManager (
    private var paymentFragment: PaymentDialogFragment
) {
    /**
     * One provider is shared by every task this manager starts, and each task sets its own tag
     * channel on it before parsing.
     */
    private val _nfcProvider= NfcProvider()
    fun onResume(){
        // check NFC to fill card data
        if (!isNfcEnabled()) {
            SdkLogger.info("NFC not supported by device")
            return
        }
        if (!isNfcEnabled()) {
            SdkLogger.info("NFC not enabled in the device")
            return
        }
        // Reader mode stays on until onPause disables it, and every discovered tag gets a fresh
        // task; a device without an adapter skips the call through the safe call.
        NfcAdapter.getDefaultAdapter(getActivity())?.enableReaderMode(
            getActivity(), { tag: Tag ->
                NfcAsyncTask(getActivity(), tag, _nfcProvider, paymentFragment).execute()
            },
            NFC_READER_FLAGS, null
        )
    }

    private fun getActivity(): FragmentActivity {
        // requireActivity throws IllegalStateException when the fragment is detached, so onResume
        // and onPause need an attached fragment.
        return paymentFragment.requireActivity()
    }

    internal fun isNfcEnabled(): Boolean {
        return isNfcEnabled(paymentFragment.context)
    }

    fun onPause(){
        // NFC onPause
        try {
            // Any failure here, including a detached fragment, is swallowed, so pausing never
            // throws.
            NfcAdapter.getDefaultAdapter(getActivity())?.disableReaderMode(getActivity())
        } catch (ignored: Throwable) {}
    }

    /**
     * Per-read state moves through fields from onPreExecute to doInBackground to onPostExecute,
     * the order in which AsyncTask calls them.
     */
    private class NfcAsyncTask(
        private val activity: Activity,
        private val mTag: Tag,
        private val mProvider: NfcProvider,
        private val paymentFragment: PaymentDialogFragment?,
    ) : AsyncTask<Void, Void, Any?>() {
        private var _tagcomm: IsoDep? = null
        private var _card: EmvCard? = null
        override fun onPreExecute() {
            super.onPreExecute()
            SdkLogger.debug(TAG, "Getting NFC Tag")
            // IsoDep.get returns null for tags without ISO-DEP support, which doInBackground
            // checks before connecting.
            _tagcomm = IsoDep.get(mTag)
        }

        /**
         * Runs off the main thread because connecting and reading block on the radio; the card is
         * passed on in _card, not in the result.
         */
        override fun doInBackground(vararg params: Void?) {
            SdkLogger.debug(TAG, "Communicating with NFC")
            if (_tagcomm == null) {
                SdkLogger.error(TAG, "Could not retrieve NFC Tag")
                return
            }
            try {
                _tagcomm!!.connect()
                // The provider needs the connected channel before the parser is built and starts
                // reading.
                mProvider.setmTagCom(_tagcomm!!)
                val parser = EmvTemplate.Builder().setProvider(mProvider).build()
                _card = parser.readEmvCard()
            } catch (e: IOException) {
                // Only IOException is caught here; _card then stays null, so onPostExecute does
                // nothing.
                SdkLogger.error(TAG, "Exception retrieving NFC data", e)
            } finally {
                try {
                    // Closing runs whether or not the read succeeded, so the tag is released
                    // either way.
                    _tagcomm!!.close()
                } catch (ignored: IOException) {
                }
            }
        }

        override fun onPostExecute(result: Any?) {
            if (_card != null && _card!!.cardNumber != null && _card?.cardNumber?.isEmpty() == false) try {
                val cardNumber = _card!!.cardNumber?: ""
                var expDate: Date? = null
                try{
                    val cal = Calendar.getInstance()
                    cal.time = _card!!.expireDate
                    val year: String =  cal.get(Calendar.YEAR).toString()
                    // Calendar.MONTH is zero-based, so a March 2027 expiry gives "03" and "2027",
                    // which parse to 1 March 2027 at local midnight.
                    val month: String = (cal.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
                    val dfYear = SimpleDateFormat("MM/yy")
                    // With the "yy" pattern, a four-digit year such as "2027" is parsed literally,
                    // not as a two-digit year. If the card has no expiry or parsing fails, expDate
                    // stays null and the card number is still filled.
                    expDate = dfYear.parse("${month}/${year}");
                }catch (e: Exception){ }
                // onPostExecute runs on the main thread, so the fragment can update its views
                // here.
                paymentFragment?.fillCardData(cardNumber,expDate,null)
                // Vibrate
                val v =activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // VibrationEffect needs API 26; older versions use the millisecond overload, 500
                // ms in both cases.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
                else
                    v.vibrate(500)
            } catch (e: Exception) {
                SdkLogger.error(TAG, "Error parsing NFC data", e)
            }
        }
    }

    companion object {
        private val TAG = LyraNfcManager::class.java.name

        /* NFC */
        private const val NFC_READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_NFC_BARCODE or
                /**
                 * Platform sounds are suppressed, so the vibration after a successful read is the
                 * feedback given here.
                 */
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS

        /**
         * Returns false both when the adapter is off and when looking it up fails, for example
         * when there is no adapter and reading isEnabled throws.
         */
        private fun isNfcEnabled(pContext: Context?): Boolean {
            var enabledNFC = false
            try {
                val adapter = NfcAdapter.getDefaultAdapter(pContext)
                enabledNFC = adapter.isEnabled
            } catch (e: Exception) {
                // There is no adapter
            }
            return enabledNFC
        }
    }
}
