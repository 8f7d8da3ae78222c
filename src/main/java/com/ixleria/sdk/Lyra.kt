package com.ixleria.sdk

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.model.enum_.Domain
import com.ixleria.sdk.scheduler.FileDownloaderScheduler
import com.ixleria.sentry.LyraSentryClient
import io.sentry.android.core.SentryAndroidOptions

/**
 * The SDK's entry point: initialize it once with the merchant's public key and options, then
 * process a payment for each form token.
 */
object Lyra {
    /** String: the API server name, one that Domain knows; "TEST" skips the BIN-range download. */
    const val OPTION_API_SERVER_NAME = "apiServerName"

    /** Boolean: offer contactless (NFC) card reading. */
    const val OPTION_NFC_ENABLED = "nfcEnabled"

    /** Boolean: offer card scanning with the camera. */
    const val OPTION_SCAN_ENABLED = "scanEnabled"

    /** String: text of the pay button. */
    const val OPTION_CUSTOM_PAY_BUTTON_LABEL = "customPayButtonLabel"

    /** String: text of the dialog's header. */
    const val OPTION_CUSTOM_HEADER_LABEL = "customHeaderLabel"

    /** String: text shown while the payment is sent. */
    const val OPTION_CUSTOM_POPUP_LABEL = "customPopupLabel"

    /** Int: style resource id for the SDK's dialogs. */
    const val OPTION_THEME_RES_ID = "themeResId"

    /** String: base URL of the payment server, used instead of the one of the form token's platform. */
    const val OPTION_PAYMENT_API_URL = "paymentApiUrl"

    /** String: base URL of the BIN-range file for the FR platform. */
    const val OPTION_BIN_RANGE_FR_URL = "binRangeFrUrl"

    /** String: base URL of the BIN-range file for the WORLD platform. */
    const val OPTION_BIN_RANGE_WORLD_URL = "binRangeWorldUrl"

    /** String: URL of the folder holding the BIN options file. */
    const val OPTION_BIN_OPTIONS_URL = "binOptionsUrl"

    /** String: Sentry DSN that error reports are sent to; none are sent without it. */
    const val OPTION_SENTRY_DSN = "sentryDsn"

    // the server name Domain maps to the default platform
    private const val DEFAULT_API_SERVER_NAME = "DEFAULT"

    // "dev" lets screenshots of the payment dialog be taken
    private const val SDK_MODE = "release"

    const val sdkVersion = "1.0.0"

    /**
     * Null until initialize has run to this point; process reports INITIALIZATION_REQUIRED while
     * it is null.
     */
    private var vadConfig: VADConfig? = null
    private var paymentApiUrl: String? = null

    fun getSdkMode(): String = SDK_MODE

    /**
     * Checks the public key (INVALID_KEY when blank) and the API server name (UNKNOWN_API_SERVER_NAME),
     * keeps the options for the payments, and starts keeping the BIN files fresh.
     */
    @Throws(LyraMobException::class)
    fun initialize(context: Context, publicKey: String, options: HashMap<String, Any>) {
        // Checked first, so nothing is set up for a blank key; whitespace only counts as blank.
        if (publicKey.isBlank()) throw LyraMobException(LyraMobException.ErrorType.INVALID_KEY)
        // A value of the wrong type is treated as absent, as with every option read through "as?".
        val apiServerName = options[OPTION_API_SERVER_NAME] as? String ?: DEFAULT_API_SERVER_NAME
        // Called only for its check. It runs before any state changes, so an unknown name leaves
        // the previous configuration as it was.
        Domain.getPlatformUrlByAPIServerName(apiServerName)

        (options[OPTION_SENTRY_DSN] as? String)?.let { dsn ->
            LyraSentryClient.initHub(context.applicationContext, SentryAndroidOptions().apply {
                this.dsn = dsn
                // Reports carry the API server name as their environment.
                environment = apiServerName
            })
        }

        // -1 stands for no theme given.
        EngineHandler.themeResId = options[OPTION_THEME_RES_ID] as? Int ?: -1
        paymentApiUrl = options[OPTION_PAYMENT_API_URL] as? String
        // Replaced on each initialize; later process calls use the newest configuration.
        vadConfig = VADConfig(
            publicKey,
            options[OPTION_NFC_ENABLED] as? Boolean ?: false,
            options[OPTION_SCAN_ENABLED] as? Boolean ?: false,
            options[OPTION_CUSTOM_PAY_BUTTON_LABEL] as? String,
            options[OPTION_CUSTOM_HEADER_LABEL] as? String,
            options[OPTION_CUSTOM_POPUP_LABEL] as? String
        )

        (options[OPTION_BIN_RANGE_FR_URL] as? String)?.let { FileDownloaderScheduler.FR_PLATFORM = it }
        (options[OPTION_BIN_RANGE_WORLD_URL] as? String)?.let { FileDownloaderScheduler.WORLD_PLATFORM = it }
        (options[OPTION_BIN_OPTIONS_URL] as? String)?.let { FileDownloaderScheduler.BIN_OPTIONS_URL = it }
        // The URL options above are applied before this starts, so the first check already uses
        // them. Options left out keep their earlier values.
        FileDownloaderScheduler(context.applicationContext).apply {
            checkAndUpdateBinRangeFile(apiServerName)
            checkAndUpdateBinOptionsFile()
        }
    }

    /**
     * Shows the payment of the form token; its result goes to the handler. Before initialize, the
     * handler gets INITIALIZATION_REQUIRED.
     */
    fun process(supportFragmentManager: FragmentManager, formToken: String, lyraHandler: LyraHandler) {
        // Read once into a local, so the null check and the use see the same value.
        val config = vadConfig
        if (config == null) {
            lyraHandler.onError(LyraMobException(LyraMobException.ErrorType.INITIALIZATION_REQUIRED))
            return
        }
        // A new EngineHandler for each call.
        EngineHandler(config, lyraHandler, supportFragmentManager, paymentApiUrl).process(formToken)
    }
}
