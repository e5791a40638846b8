/*
 * Tests `SentryLogger`, which `AffiliateSdk.initialize` sets up from the given DSN. Each SDK or
 * logger call is followed by polling: `arrived` flushes Sentry and waits until the receiver holds
 * a matching log or event. Levels and tags are checked as the receiver recorded them. With a blank
 * DSN, Sentry stays disabled and each logger call only writes a Timber warning.
 */
package vn.valrovo.sdk.affiliate

import io.sentry.Sentry
import io.sentry.SentryLevel
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.SentryReceiver
import timber.log.Timber
import vn.valrovo.sdk.affiliate.utils.SentryLogger

/** Job 12: SentryLogger, started by AffiliateSdk.initialize, against the Sentry receiver stand-in. */
@RunWith(RobolectricTestRunner::class)
class SentryJobTest {
    /**
     * One receiver per test instance, on a port the system chooses, and stopped after each test.
     */
    private val receiver = SentryReceiver(0)

    @After
    fun stop() {
        // Closes Sentry so the next test's `initialize` can set it up again; `newProcess` also
        // resets the logger's own initialized flag.
        Sentry.close()
        Timber.uprootAll()
        receiver.stop()
    }

    private fun initialized(dsn: String): AffiliateSdk {
        val sdk = TestApp.newProcess()
        assertTrue(sdk.initialize(TestApp.app, "dev-key", TestApp.backend.baseUrl(), TestApp.TOKEN, sentryDsn = dsn))
        return sdk
    }

    /** Flushes Sentry until the receiver holds an item that [done] accepts, and returns that item. */
    private fun arrived(done: (SentryReceiver.Item) -> Boolean): SentryReceiver.Item {
        assertTrue(TestApp.await {
            // Flushed on each poll, so queued items go out while the looper runs.
            Sentry.flush(200)
            receiver.items().any(done)
        })
        return receiver.items().first(done)
    }

    @Test
    fun diagnosticsReachTheDsnsServer() {
        val sdk = initialized(receiver.dsn())
        // A second `initialize` with another DSN is ignored, so all the messages below still reach
        // the first receiver.
        assertTrue(sdk.initialize(TestApp.app, "dev-key", TestApp.backend.baseUrl(), TestApp.TOKEN, sentryDsn = "http://other@127.0.0.1:1/2"))
        // The receiver records Sentry levels as lowercase names, with WARNING arriving as "warn".
        for ((level, sent) in listOf(SentryLevel.DEBUG to "debug", SentryLevel.INFO to "info",
                SentryLevel.WARNING to "warn", SentryLevel.ERROR to "error", SentryLevel.FATAL to "fatal")) {
            SentryLogger.logMessage("message at $level", level)
            assertEquals(sent, arrived { it.type == "log" && it.message == "message at $level" }.level)
        }
        // The exception is sent at error level with the message "Exception occurred: boom"; the
        // extra value 2 arrives as the string "2".
        SentryLogger.logException(IllegalStateException("boom"), extra = mapOf("attempt" to 2))
        assertEquals("error", arrived { it.message == "Exception occurred: boom" }.level)

        // The breadcrumb is not sent by itself; it appears on the event awaited below, the one
        // tagged with the new user id.
        SentryLogger.addBreadcrumb("opened checkout")
        sdk.userId = "sentry-user"
        val event = arrived { it.type == "event" && it.tags["userId"] == "sentry-user" }
        assertTrue(event.payload["breadcrumbs"].toString().contains("opened checkout"))
        assertEquals("2", (event.payload["extra"] as Map<*, *>)["attempt"])
    }

    @Test
    fun apiCallLevelFollowsSuccessAndCallerTagsWin() {
        initialized(receiver.dsn())
        // The level follows the success flag, not the status: true with status 500 gives info, and
        // false with status 200 gives error.
        SentryLogger.logApiCall("https://api.example/conversions", "POST", 500, 120, true, "buy")
        assertEquals("info", arrived { it.message == "buy - API Call: POST https://api.example/conversions - Status: 500, Time: 120ms" }.level)
        SentryLogger.logApiCall("https://api.example/conversions", "POST", 200, 80, false, "install",
            tags = mapOf("sdk" to "caller-sdk"))
        assertEquals("error", arrived { it.message?.startsWith("install - API Call") == true }.level)

        SentryLogger.setUserId("after-api-call")
        val event = arrived { it.type == "event" && it.tags["userId"] == "after-api-call" }
        assertEquals("caller-sdk", event.tags["sdk"])
        assertEquals("200", event.tags["api_status_code"])
        assertEquals("200", (event.payload["extra"] as Map<*, *>)["status_code"])
    }

    @Test
    fun withoutDsnEachCallOnlyWarns() {
        val warnings = CopyOnWriteArrayList<String>()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (message.startsWith("Sentry is not initialized")) warnings.add(message)
            }
        })
        // A blank DSN leaves Sentry off. The five logger calls below each log one warning and send
        // nothing.
        initialized(" ")
        SentryLogger.setUserId("nobody")
        SentryLogger.logMessage("unsent")
        SentryLogger.logException(IllegalStateException("unsent"))
        SentryLogger.logApiCall("https://api.example", "GET", 200, 1, true, "unsent")
        SentryLogger.addBreadcrumb("unsent")

        assertEquals(5, warnings.size)
        assertFalse(Sentry.isEnabled())
    }
}
