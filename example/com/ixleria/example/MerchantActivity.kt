package com.ixleria.example

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.callback.LyraResponse
import com.ixleria.sdk.exception.LyraException

/**
 * A merchant's payment screen (not part of the library): it initializes the SDK and pays the form
 * token that its back end created. Here the token and the payment server URL come in the intent.
 */
class MerchantActivity : AppCompatActivity() {

    /** The last thing the handler received, as logged. */
    var result: String? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the SDK's Material views inflate with this theme.
        setTheme(com.ixleria.sdk.R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        // Both extras are required; a missing one throws here.
        val formToken = intent.getStringExtra(EXTRA_FORM_TOKEN)!!
        val serverUrl = intent.getStringExtra(EXTRA_SERVER_URL)!!

        // "TEST" skips the BIN-range download. The options URL gets a trailing "/" because it
        // names a folder.
        Lyra.initialize(this, PUBLIC_KEY, hashMapOf<String, Any>(
            Lyra.OPTION_API_SERVER_NAME to "TEST",
            Lyra.OPTION_PAYMENT_API_URL to serverUrl,
            Lyra.OPTION_BIN_OPTIONS_URL to "$serverUrl/",
        ).apply { // the intent may also carry these options (see ExampleRun)
            // Put after the defaults, so an extra replaces the default under the same key.
            for (key in listOf(Lyra.OPTION_API_SERVER_NAME, Lyra.OPTION_SENTRY_DSN, Lyra.OPTION_BIN_RANGE_FR_URL))
                intent.getStringExtra(key)?.let { put(key, it) }
        })
        Lyra.process(supportFragmentManager, formToken, object : LyraHandler {
            override fun onSuccess(lyraResponse: LyraResponse) {
                log("onSuccess: $lyraResponse")
            }

            override fun onError(lyraException: LyraException, lyraResponse: LyraResponse?) {
                log("onError: ${lyraException.errorCode} ${lyraException.errorMessage}" +
                    " [${lyraException.detailErrorCode} ${lyraException.detailErrorMessage}]" +
                    (lyraResponse?.let { " response: $it" } ?: ""))
            }
        })
    }

    private fun log(text: String) {
        // Also kept in result, so it can be read without the log.
        result = text
        Log.i(TAG, text)
    }

    companion object {
        const val TAG = "MerchantActivity"
        const val EXTRA_FORM_TOKEN = "formToken"
        const val EXTRA_SERVER_URL = "serverUrl"
        const val PUBLIC_KEY = "69876357:testpublickey_DEMOPUBLICKEY95me92597fd28tGD4r5"
    }
}
