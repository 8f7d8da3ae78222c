package com.ixleria.sdk

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.ixleria.sdk.view.PaymentDialogFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.callback.LyraResponse
import com.ixleria.sdk.exception.LyraException
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.Base64

/** Shared test data: the DNA of src/test/resources/dna.json, form tokens, the stand-in server. */
object Fixtures {
    fun dnaJson(): String = Fixtures::class.java.getResource("/dna.json")!!.readText()

    /** A DNA JSON changed by [edit], e.g. to add tokens or categories. */
    fun dnaJson(edit: JSONObject.() -> Unit): String = JSONObject(dnaJson()).apply(edit).toString()

    /**
     * The "01" prefix is followed by the Base64 of the DNA JSON; "{}" gives "01e30=".
     */
    fun formToken(dnaJson: String = dnaJson()): String =
        "01" + Base64.getEncoder().encodeToString(dnaJson.toByteArray(Charsets.UTF_8))

    /** The stand-in server on a free port of this machine; its sentry events go to [sentryOut]. */
    fun startServer(sentryOut: String = "target/sentry-events"): HttpServer =
        StandInServer.start("0", "--sentry-out", sentryOut)

    /**
     * The server listens on port 0, so the real port is read back from its address.
     */
    fun url(server: HttpServer) = "http://127.0.0.1:${server.address.port}"

    /**
     * Sits in front of [server] and hands each request on unchanged; [record] gets the ecsPaymentId
     * header sent, the body and the ecsPaymentId answered, before the answer goes back.
     */
    fun recordingProxy(server: HttpServer, record: (String?, JSONObject, String?) -> Unit): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val body = ex.requestBody.readBytes()
                val id = ex.requestHeaders.getFirst("ecsPaymentId")
                val c = URL(url(server) + ex.requestURI).openConnection() as HttpURLConnection
                c.requestMethod = ex.requestMethod
                c.doOutput = true
                id?.let { c.setRequestProperty("ecsPaymentId", it) }
                c.outputStream.use { it.write(body) }
                // A status of 400 or more makes inputStream throw, and that request is not
                // recorded.
                val answer = c.inputStream.readBytes()
                // The answered id is copied onto the proxy's own answer.
                val answeredId = c.getHeaderField("ecsPaymentId")?.also { ex.responseHeaders.set("ecsPaymentId", it) }
                // Runs before the answer is sent, so the test sees the call once the client has
                // its reply; a body that is not JSON throws here.
                record(id, JSONObject(String(body)), answeredId)
                ex.sendResponseHeaders(c.responseCode, answer.size.toLong())
                ex.responseBody.use { it.write(answer) }
            }
            start()
        }

    /** Initializes the SDK with its payment and BIN-file URLs on [server], BIN-range download skipped. */
    fun initialize(context: Context, server: HttpServer, options: Map<String, Any> = emptyMap()) {
        // putAll runs last, so options from a test replace these three.
        Lyra.initialize(context, "69876357:testpublickey_DEMOPUBLICKEY95me92597fd28tGD4r5", hashMapOf<String, Any>(
            Lyra.OPTION_API_SERVER_NAME to "TEST",
            Lyra.OPTION_PAYMENT_API_URL to url(server),
            Lyra.OPTION_BIN_OPTIONS_URL to url(server) + "/",
        ).apply { putAll(options) })
    }

    /** A handler that keeps what it receives. */
    class RecordingHandler : LyraHandler {
        var response: LyraResponse? = null
        var error: LyraException? = null
        override fun onSuccess(lyraResponse: LyraResponse) { response = lyraResponse }
        override fun onError(lyraException: LyraException, lyraResponse: LyraResponse?) {
            error = lyraException; response = lyraResponse
        }
    }

    /** A resumed activity on PaymentSdkTheme for the SDK's dialogs. */
    fun activity(): AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .apply { get().setTheme(R.style.PaymentSdkTheme) }.setup().get()

    /** Runs the main looper (its clock too, for animations) until [done] holds, for at most 10 s. */
    fun waitFor(done: () -> Boolean): Boolean {
        // The deadline uses the wall clock, because idleFor moves only the looper's own clock.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            // The sleep lets the server and other threads make progress between looper runs.
            Thread.sleep(20)
        }
    }

    /** The payment dialog that Lyra.process shows in [activity]. */
    fun paymentDialog(activity: FragmentActivity) =
        activity.supportFragmentManager.findFragmentByTag("PaymentDialogFragment") as PaymentDialogFragment?

    /** The EditText of the DNA field [name] ("pan", "expiryDate", "securityCode", ...) in the dialog. */
    fun input(activity: FragmentActivity, name: String): EditText? {
        val id = activity.resources.getIdentifier("payment_sdk_field_$name", "id", activity.packageName)
        return paymentDialog(activity)?.view?.findViewById<View>(id)?.let(::firstEditText)
    }

    /**
     * Depth-first; the first EditText in child order wins.
     */
    private fun firstEditText(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstEditText(g.getChildAt(it)) } }

    /** Types [text] key by key at the cursor of [edit], as a keyboard does. */
    fun type(edit: EditText, text: String) {
        edit.requestFocus()
        // One insert per character, so text watchers see each keystroke; selectionEnd is -1
        // without a selection, hence the clamp.
        text.forEach { edit.text.insert(edit.selectionEnd.coerceAtLeast(0), it.toString()) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the expiry field and picks [month] and [year] on its month/year keyboard. */
    fun pickExpiry(activity: FragmentActivity, month: Int, year: Int) {
        val fm = activity.supportFragmentManager
        fun keyboard() = fm.findFragmentByTag("ExpirationDateKeyboardFragment") as DialogFragment?
        check(waitFor { input(activity, "expiryDate") != null }) { "no expiry field" }
        // Focusing the field opens the keyboard; this is skipped when it is already up.
        if (keyboard()?.view == null) input(activity, "expiryDate")!!.requestFocus()
        check(waitFor { keyboard()?.view != null }) { "expiry keyboard not shown" }
        fun pick(gridId: Int, text: String) {
            val grid = keyboard()!!.requireView().findViewById<GridView>(gridId)
            // first throws if the grid offers no such value.
            val pos = (0 until grid.adapter.count).first { grid.adapter.getItem(it) == text }
            grid.adapter.getView(pos, null, grid).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Months are listed with two digits, e.g. 3 as "03".
        pick(R.id.expirationMonthGridView, "%02d".format(month))
        pick(R.id.expirationYearGridView, year.toString())
    }

    /** Types a card into the dialog's own fields and clicks pay (waiting out the button's double-tap guard). */
    fun typeCardAndPay(activity: FragmentActivity, pan: String, month: Int = 12, year: Int = 2035, code: String = "123") {
        check(waitFor { input(activity, "pan") != null }) { "no payment dialog" }
        type(input(activity, "pan")!!, pan)
        pickExpiry(activity, month, year)
        type(input(activity, "securityCode")!!, code)
        pay(activity)
    }

    /** Clicks the pay button once it shows and is enabled. */
    fun pay(activity: FragmentActivity) {
        val btn = paymentDialog(activity)!!.payBtn
        check(waitFor { btn.visibility == View.VISIBLE && btn.isEnabled }) { "pay button not shown" }
        // One second of looper time passes before the click, so the double-tap guard lets it
        // through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        btn.performClick()
    }
}
