/*
 * Checks that error reports reach the server masked. Fixtures.startServer writes each received
 * event into events, and ErrorTracker.send reports through the client that initialize configured.
 * The test reads the event files back as JSON.
 */
package com.ixleria.sdk.sentry

import com.ixleria.sdk.Fixtures
import com.ixleria.sdk.Fixtures.waitFor
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.util.ErrorTracker
import com.ixleria.sentry.LyraSentryClient
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ErrorReportTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var events: File
    private lateinit var server: HttpServer

    @Before fun setUp() {
        events = tmp.newFolder()
        server = Fixtures.startServer(events.path)
    }

    @After fun tearDown() {
        server.stop(0)
        // Resets the static hub so that the next test configures the error client anew.
        LyraSentryClient::class.java.getDeclaredField("hub").apply { isAccessible = true }.set(null, null)
    }

    private fun initialize(apiServerName: String) = Fixtures.initialize(RuntimeEnvironment.getApplication(), server, mapOf(
        Lyra.OPTION_API_SERVER_NAME to apiServerName,
        Lyra.OPTION_BIN_RANGE_FR_URL to Fixtures.url(server),
        Lyra.OPTION_SENTRY_DSN to "http://key@127.0.0.1:${server.address.port}/1",
    ))

    @Test fun reportsArriveMaskedExceptFromTheTestEnvironment() {
        // A report sent while the API server name is TEST must not arrive; only the DEFAULT report
        // below counts.
        initialize("TEST")
        ErrorTracker.send(javaClass, "from the TEST environment")
        initialize("DEFAULT")
        ErrorTracker.send(
            javaClass, "refused card 4970 1000 0000 0003",
            extraData = mapOf("request" to """{"paymentForm":{"pan":"4970100000000003"}}""", "note" to "card 4970100000000003"),
            lyraMobException = LyraException("INT_001", "card 4970100000000003 refused")
        )
        // Seeing the first file does not rule out a second one; the short sleep gives a late event
        // time to be written before counting.
        assertTrue(waitFor { events.list()!!.isNotEmpty() })
        Thread.sleep(300)
        val sent = events.listFiles()!!.map { it.readText() }
        assertEquals(1, sent.size)
        // The card number must not survive anywhere, with or without the space between its groups.
        assertFalse(sent[0], Regex("""4970 ?1000""").containsMatchIn(sent[0]))
        val event = JSONObject(sent[0])
        // Masking covers the message, each extra value, a JSON extra by its path, and the
        // exception's message.
        assertEquals("refused card ****", event.getJSONObject("message").getString("message"))
        val extra = event.getJSONObject("contexts").getJSONObject("extraData")
        assertEquals("card ****", extra.getString("note"))
        assertEquals("****", JSONObject(extra.getString("request")).getJSONObject("paymentForm").getString("pan"))
        assertEquals("card **** refused", event.getJSONObject("exception").getJSONArray("values").getJSONObject(0).getString("value"))
    }
}
