package com.ixleria.sdk.form

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.google.android.material.textfield.TextInputLayout
import com.ixleria.sdk.Fixtures
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormGenerator
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Opens the payment dialog through Lyra, against the stand-in server, for the form tests. */
abstract class FormBase {
    lateinit var server: HttpServer
    val handler = Fixtures.RecordingHandler()
    var activity: FragmentActivity? = null

    @Before fun startServer() { server = Fixtures.startServer() }

    @After fun stop() {
        release()
        server.stop(0)
    }

    /**
     * Calls stopEventBus on the PaymentFormGenerator of the dialog last opened. Nothing happens
     * when there is no activity, no dialog, or a listener of another type.
     */
    private fun release() = activity?.let { Fixtures.paymentDialog(it)?.paymentFormGeneratorListener as? PaymentFormGenerator }?.stopEventBus()

    /** Lyra.process on a form token of [dna], in [into]; waits for the fragment [tag] to show. */
    fun open(dna: String = Fixtures.dnaJson(), options: Map<String, Any> = emptyMap(),
             into: FragmentActivity = Fixtures.activity(), tag: String = "PaymentDialogFragment"): FragmentActivity {
        // The previous form's bus is stopped before the next form is opened, so a test that opens
        // twice does not drive both forms with one event.
        release()
        activity = into
        Fixtures.initialize(into, server, options)
        Lyra.process(into.supportFragmentManager, Fixtures.formToken(dna), handler)
        // The message carries handler.error, so an open that fails reports the SDK's error and not
        // a bare false.
        assertTrue("${handler.error}", Fixtures.waitFor { into.supportFragmentManager.findFragmentByTag(tag)?.view != null })
        return into
    }

    /** The DNA of dna.json with [fields] added to its DEFAULT card. */
    fun dnaWith(fields: String, edit: JSONObject.() -> Unit = {}) = Fixtures.dnaJson {
        val default = getJSONObject("cards").getJSONObject("DEFAULT").getJSONObject("fields")
        // A key in [fields] replaces the same key already in the DEFAULT card. Other keys are
        // kept.
        JSONObject(fields).let { f -> f.keys().forEach { default.put(it, f.get(it)) } }
        edit()
    }

    /**
     * Moves the main looper's clock forward by [ms] and runs what falls due. With 0 it runs only
     * what is already due.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun input(name: String): EditText = Fixtures.input(activity!!, name)!!
    /**
     * Expects each input to sit two levels below its TextInputLayout. Returns null when the field
     * shows no error.
     */
    fun error(name: String) = (input(name).parent.parent as TextInputLayout).error?.toString()
    fun dialog() = Fixtures.paymentDialog(activity!!)!!
    fun generator() = dialog().paymentFormGeneratorListener as PaymentFormGenerator
    fun view(id: Int): View = dialog().requireView().findViewById(id)

    /** Types a card number and lets the form validate it, as after a pause in typing. */
    fun typePan(pan: String) { Fixtures.type(input("pan"), pan); idle(1500) }
}

/** An activity that keeps the SDK theme when recreated. */
class ThemedActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate, which restores the fragments and inflates
        // their views.
        setTheme(R.style.PaymentSdkTheme)
        super.onCreate(savedInstanceState)
    }
}
