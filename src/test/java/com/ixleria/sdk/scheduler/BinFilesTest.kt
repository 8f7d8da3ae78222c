/*
 * Checks the download of the BIN range file at initialization. StandInServer serves the files
 * written into served and stores the error events it receives in events. initialize points both
 * the range URL and the error DSN at that server. The tests then wait for the copy in the app's
 * files folder or for a reported event.
 */
package com.ixleria.sdk.scheduler

import android.content.Context
import com.ixleria.sdk.Fixtures
import com.ixleria.sdk.Fixtures.formToken
import com.ixleria.sdk.Fixtures.input
import com.ixleria.sdk.Fixtures.paymentDialog
import com.ixleria.sdk.Fixtures.type
import com.ixleria.sdk.Fixtures.waitFor
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.engine.paymentForm.detector.BinRangeFileBrandDetector
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormGenerator
import com.ixleria.sdk.model.Brand
import com.ixleria.sentry.LyraSentryClient
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BinFilesTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var served: File
    private lateinit var events: File
    private lateinit var server: HttpServer

    @Before fun setUp() {
        served = tmp.newFolder()
        events = tmp.newFolder()
        server = StandInServer.start("0", "--files", served.path, "--sentry-out", events.path)
    }

    @After fun tearDown() {
        server.stop(0)
        // The error client is kept in a static hub field. Setting it to null through reflection
        // keeps the next test from reusing the client configured here.
        LyraSentryClient::class.java.getDeclaredField("hub").apply { isAccessible = true }.set(null, null)
    }

    private fun initialize(context: Context) = Fixtures.initialize(context, server, mapOf(
        Lyra.OPTION_API_SERVER_NAME to "DEFAULT",
        Lyra.OPTION_BIN_RANGE_FR_URL to Fixtures.url(server),
        Lyra.OPTION_SENTRY_DSN to "http://key@127.0.0.1:${server.address.port}/1",
    ))

    @Test fun downloadedRangesChangeTheBrandOfTheCardNumberField() {
        val activity = Fixtures.activity()
        val pan = "4970100000000003"
        // Before any download, the detector reports VISA for this number.
        assertEquals(listOf(Brand("VISA")), BinRangeFileBrandDetector(activity, listOf(Brand("VISA"), Brand("MASTERCARD"))).detect(pan))
        // The served file lists only MASTERCARD as a value, for a range keyed 4. Once it is
        // downloaded, the form's number field brands the same number MASTERCARD.
        val ranges = """{"values":{"1":"MASTERCARD"},"ranges":{"4":{"t":1}},"label":"Réseau Carte Bancaire"}"""
        File(served, "BINRangeFile.json").writeText(ranges)
        initialize(activity)
        // The download runs in the background; the wait ends only when the local copy matches the
        // served text exactly.
        assertTrue(waitFor { File(activity.filesDir, "BINRangeFile.json").let { it.exists() && it.readText() == ranges } })

        Lyra.process(activity.supportFragmentManager, formToken(), Fixtures.RecordingHandler())
        assertTrue(waitFor { paymentDialog(activity)?.view != null })
        type(input(activity, "pan")!!, pan)
        val generator = paymentDialog(activity)!!.paymentFormGeneratorListener as PaymentFormGenerator
        assertEquals("MASTERCARD", generator.panRenderer.currentBrand.brandName)
    }

    @Test fun invalidDownloadIsRefusedAndAFreshFileIsNotFetched() {
        val context = Fixtures.activity()
        val ranges = File(context.filesDir, "BINRangeFile.json")
        ranges.writeText("""{"values":{"1":"VISA"},"ranges":{"4":{"t":1}}}""")
        // Makes the local range file two days old (2 × 24 × 3600 × 1000 = 172,800,000 ms), so that
        // initialize fetches it again.
        ranges.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L)
        val options = File(context.filesDir, "binOptions.json")
        // binOptions.json is written just now, so it is fresh; the served version with different
        // values must not replace it.
        options.writeText("""{"401200":{"cuotas":1,"delay":0}}""")
        File(served, "BINRangeFile.json").writeText("<html>maintenance</html>")
        File(served, "binOptions.json").writeText("""{"401200":{"cuotas":6,"delay":3}}""")

        initialize(context)
        // The served HTML is not valid range data: the failure is reported as an event and the old
        // local range file is kept.
        assertTrue(waitFor { events.listFiles()!!.any { it.readText().contains("File format is wrong") } })
        assertEquals("""{"values":{"1":"VISA"},"ranges":{"4":{"t":1}}}""", ranges.readText())
        assertEquals("""{"401200":{"cuotas":1,"delay":0}}""", options.readText())
    }
}
