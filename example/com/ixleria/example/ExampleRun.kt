/*
 * Drives one payment from start to finish in a single test method. run() picks a form token and a
 * payment server. pay() launches MerchantActivity, fills the card fields through Fixtures and
 * presses pay. After each press, followPayment() works through whatever pages the web view loads.
 * The outcome is read from the log lines MerchantActivity writes under its TAG, not from the
 * activity object. Every wait goes through idle(), which advances the main looper's clock and then
 * sleeps 20 ms of real time, so threads outside the looper also get time to run.
 */
package com.ixleria.example

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.ixleria.sdk.Fixtures
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormGenerator
import com.ixleria.sdk.view.PaymentDialogFragment
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.Base64
import java.util.Calendar

/**
 * Runs MerchantActivity under Robolectric against the stand-in payment server and plays the user:
 * types card number, expiry (on the month/year keyboard) and security code into the form's views,
 * presses pay, and does the part of the 3-D Secure, currency-choice and receipt pages through the
 * `sdk` bridge (Robolectric runs no JavaScript). Not a test: its name keeps it out of `mvn test`.
 * Run: mvn test -Dtest=ExampleRun [-Ddna=FILE | -DformToken=T] [-Dcard=PAN] [-Dexpiry=MM/yyyy]
 *      [-Dcvv=CODE] [-DthreeDs=success|error] [-Ddcc=choice|cancel] [-Dreceipt=close]
 *      [-Dattempts=N] [-DserverUrl=URL] [-DapiServerName=NAME] [-DsentryDsn=DSN] [-DbinRangeUrl=URL]
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * A property that is unset or blank falls back to the default, so passing -Dcard= with nothing
     * after it still uses the default card.
     */
    private fun prop(name: String, default: String) = System.getProperty(name)?.takeIf { it.isNotBlank() } ?: default
    private fun say(text: String) = println("[example] $text")

    @Test
    fun run() {
        // Without -DformToken, the token is "01" followed by the Base64 of the DNA file's raw
        // bytes, by default src/test/resources/dna.json.
        val formToken = System.getProperty("formToken")?.takeIf { it.isNotBlank() }
            ?: ("01" + Base64.getEncoder().encodeToString(File(prop("dna", "src/test/resources/dna.json")).readBytes()))
        // Set only when this run starts its own server, so the finally block stops that one and
        // never touches a server given by -DserverUrl.
        var server: HttpServer? = null
        // The URL is built from the port that the started server reports in its bound address.
        val serverUrl = System.getProperty("serverUrl")?.takeIf { it.isNotBlank() }
            ?: StandInServer.start("0").also { server = it }.let { "http://127.0.0.1:${it.address.port}" }
        say("payment server: $serverUrl")
        try {
            pay(formToken, serverUrl)
        } finally {
            server?.stop(0)
        }
    }

    /**
     * Returns early with a printed reason whenever the form cannot go on: no dialog, a refused
     * card number, an expiry year the keyboard lacks, or a pay button that cannot be pressed.
     */
    private fun pay(formToken: String, serverUrl: String) {
        val intent = Intent(RuntimeEnvironment.getApplication(), MerchantActivity::class.java)
            .putExtra(MerchantActivity.EXTRA_FORM_TOKEN, formToken).putExtra(MerchantActivity.EXTRA_SERVER_URL, serverUrl)
        // Each of these properties, when set and not blank, becomes an intent extra keyed by the
        // SDK's option name, and MerchantActivity copies it into the options it passes to
        // Lyra.initialize.
        mapOf("apiServerName" to Lyra.OPTION_API_SERVER_NAME, "sentryDsn" to Lyra.OPTION_SENTRY_DSN, "binRangeUrl" to Lyra.OPTION_BIN_RANGE_FR_URL)
            .forEach { (name, option) -> System.getProperty(name)?.takeIf { it.isNotBlank() }?.let { intent.putExtra(option, it) } }
        // setup() takes the activity through create, start and resume, so the payment is already
        // started when it returns.
        val activity = Robolectric.buildActivity(MerchantActivity::class.java, intent).setup().get()
        // The wait ends either when the handler has logged something, such as an error raised
        // before any dialog, or when the payment dialog's view exists.
        Fixtures.waitFor { handlerResult() != null || Fixtures.paymentDialog(activity)?.view != null }
        val fragment = Fixtures.paymentDialog(activity) ?: return say("no dialog; handler: ${handlerResult()}")
        val dialog = fragment.requireView()
        say("dialog shown: " + listOf(R.id.orderTextView, R.id.shopNameView, R.id.currencyTextView)
            .joinToString(" | ") { dialog.findViewById<TextView>(it).text })
        // The button state is read again on each call, so every message shows its current state.
        fun payButton() = "pay button " + with(fragment.payBtn) { if (visibility != View.VISIBLE) "hidden" else if (isEnabled) "shown" else "shown, disabled" }

        // initialize downloads the BIN-range file in the background; the form reads it once it is written
        if (System.getProperty("binRangeUrl") != null)
            say("BIN-range file downloaded: " + Fixtures.waitFor { File(activity.filesDir, "BINRangeFile.json").exists() })
        Fixtures.type(Fixtures.input(activity, "pan")!!, prop("card", "4012000000000016"))
        // the form checks a number a second after the last key (five seconds when shorter than 16 digits)
        for (i in 0 until 60) if (Fixtures.input(activity, "expiryDate") == null) idle(100)
        say("card number typed: ${Fixtures.input(activity, "pan")!!.text}, brand shown: " +
            "${(fragment.paymentFormGeneratorListener as PaymentFormGenerator).panRenderer.currentBrand.brandName}, ${payButton()}")
        // The expiry field still missing after the wait means the card number was not accepted,
        // and the pan field's error text says why.
        if (Fixtures.input(activity, "expiryDate") == null)
            return say("no expiry field; card number error: ${dialog.findViewById<TextInputLayout>(R.id.payment_sdk_field_pan).error}")

        // "12/2035" splits into month 12 and year 2035; a value without "/" or with non-digit
        // parts throws here.
        val (month, year) = prop("expiry", "12/2035").split("/").map { it.toInt() }
        // Only years from the current one up to 30 ahead can be picked, so a past year or one
        // further out ends the run here.
        if (year - Calendar.getInstance()[Calendar.YEAR] !in 0..30) return say("the expiry keyboard offers no year $year")
        Fixtures.pickExpiry(activity, month, year)
        idle(200)
        say("expiry picked on the keyboard: ${Fixtures.input(activity, "expiryDate")!!.text}, ${payButton()}")

        // With -Dattempts=2 a second press can follow a first one that left the form open.
        // Attempts are skipped once the handler has logged a result. The security code is typed
        // only into an empty field, so a code still present from an earlier attempt is kept.
        repeat(prop("attempts", "1").toInt()) { attempt ->
            if (handlerResult() != null) return@repeat
            if (Fixtures.input(activity, "securityCode")!!.text.isEmpty()) {
                Fixtures.type(Fixtures.input(activity, "securityCode")!!, prop("cvv", "123"))
                idle(1200) // the field's own check runs a second after the last key
                say("security code typed, ${payButton()}")
            }
            // This return leaves pay(), so no later attempt runs.
            if (fragment.payBtn.visibility != View.VISIBLE || !fragment.payBtn.isEnabled) return say("the pay button cannot be pressed")
            say("pressing pay (attempt ${attempt + 1})")
            Fixtures.pay(activity)
            followPayment(fragment)
        }
        say("handler: ${handlerResult() ?: "nothing yet (the form is still open)"}")
    }

    /** Waits for the outcome of one press of pay, doing the part of each page that the web view loads. */
    private fun followPayment(fragment: PaymentDialogFragment) {
        val dialog = fragment.requireView()
        val web = dialog.findViewById<WebView>(R.id.webRenderer)
        // The object the SDK registered on the web view under the name "sdk"; the pages'
        // JavaScript calls are made on it directly.
        val bridge = shadowOf(web).getJavascriptInterface("sdk")
        shadowOf(web).performSuccessfulPageLoadClientCallbacks() // each page loads and says so, as in a browser
        // Finds the first bridge method with that name by reflection and invokes it with the
        // string arguments. It throws NoSuchElementException if no method has the name.
        fun call(method: String, vararg args: String): String? {
            say("page calls sdk.$method(${args.joinToString { "'$it'" }})")
            return bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args) as String?
        }
        // The last URL acted on. lastLoadedUrl is read on every pass, so this keeps each page from
        // being handled more than once.
        var handledUrl: String? = null
        // Step of the last handled page. More than 60 steps (about 3 s of looper time at 50 ms
        // each) with no new page and no loading panel ends the wait.
        var quietSince = 0
        // At most 1000 steps of 50 ms, about 50 s of looper time, before giving up.
        for (step in 0 until 1000) {
            idle(50)
            if (handlerResult() != null) return
            // An error message counts only once the loading panel is gone.
            if (fragment.isErrorStatusMessageVisible() && !dialog.findViewById<View>(R.id.loadingPanel).isShown)
                return say("dialog shows: ${fragment.getErrorStatusMessage().replace("\n", " ")}")
            val url = shadowOf(web).lastLoadedUrl
            if (url != null && url != handledUrl) {
                handledUrl = url
                idle(50)
                say("page shown: ${url.substringAfterLast('/')}, web view visible: ${dialog.findViewById<View>(R.id.webViewLayout).isShown}")
                when (url.substringAfterLast('/')) {
                    "3ds.html" -> {
                        // The instruction's "value" carries name, id and target.url. The success
                        // answer echoes name and id with status AUTHENTICATED.
                        val value = JSONObject(call("instruction")!!).getJSONObject("value")
                        say("bank page: ${pageText(value.getJSONObject("target").optString("url"))}")
                        if (prop("threeDs", "success") == "success") call("success", JSONObject()
                            .put("name", value.optString("name")).put("id", value.optString("id")).put("status", "AUTHENTICATED").toString())
                        else call("error", "Authentication cancelled by the customer")
                    }
                    "redirect.html" -> {
                        val offer = call("redirectUrl")!!
                        say("currency offer: ${pageText(offer)}")
                        if (prop("dcc", "choice") == "choice") call("choice", JSONObject()
                            .put("redirectUrl", offer).put("currencyChoice", "CARD_CURRENCY").toString())
                        else call("cancel", "cancelled by the customer")
                    }
                    "receipt.html" -> {
                        say("receipt: ${pageText(call("receiptUrl")!!)}")
                        if (prop("receipt", "close") == "close") call("closeReceipt")
                    }
                }
                quietSince = step
            } else if (!dialog.findViewById<View>(R.id.loadingPanel).isShown && step - quietSince > 60) {
                return say("nothing more happens; the dialog stays open")
            }
        }
        say("gave up waiting for an outcome")
    }

    /**
     * The newest message logged under MerchantActivity.TAG; null until the handler has run.
     */
    private fun handlerResult() = ShadowLog.getLogsForTag(MerchantActivity.TAG).lastOrNull()?.msg

    /**
     * Fetches the page and turns it into one line of text: "<p>Pay  now</p>" becomes " Pay  now "
     * after the tags go, then "Pay now" after the spaces are squeezed and trimmed. A failed fetch
     * returns the URL and the exception text instead of throwing.
     */
    private fun pageText(url: String) = try {
        URL(url).readText().replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
    } catch (e: Exception) {
        "($url: $e)"
    }

    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(20)
    }
}
