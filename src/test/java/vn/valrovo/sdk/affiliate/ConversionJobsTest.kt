/*
 * Tests the SDK's conversion calls against the shared backend, reading back the JSON body and
 * headers the backend received for each order id. Each test starts from `TestApp.newProcess`, so
 * singletons and the open database are fresh while preferences and database rows persist. Failed
 * buy conversions land in the failed-conversion table, and `retryFailureConversion` resends them:
 * it raises the retry count of each row that fails again and drops rows that reach three retries.
 * Some tests use the DAO and `AffiliatePrefs` directly, to seed state or to check what the SDK
 * stored.
 */
package vn.valrovo.sdk.affiliate

import app.converter.JsonTypeConverters
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.ConversionBackend
import timber.log.Timber
import vn.valrovo.sdk.affiliate.conversion.ConversionManager
import vn.valrovo.sdk.affiliate.conversion.ConversionResult
import vn.valrovo.sdk.affiliate.database.AffiliateDatabase
import vn.valrovo.sdk.affiliate.database.FailedConversionEntity
import vn.valrovo.sdk.affiliate.model.ConversionPart
import vn.valrovo.sdk.affiliate.model.MonetaryAmount
import vn.valrovo.sdk.affiliate.model.Money
import vn.valrovo.sdk.affiliate.utils.AffiliatePrefs

/** Jobs 1, 3, 4, 5, 6, 10, 11 and 13, through AffiliateSdk against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConversionJobsTest {
    /**
     * Getters rather than stored values, so each test sees the current application and the lazily
     * started shared backend.
     */
    private val app get() = TestApp.app
    private val backend get() = TestApp.backend

    /**
     * Removes any Timber trees a test planted, so log counters in one test cannot see another
     * test's logs.
     */
    @After
    fun uproot() = Timber.uprootAll()

    /**
     * Returns an SDK that has finished `initialize` but never ran `start`, so no attribution runs
     * during these tests.
     */
    private fun initialized(baseUrl: String = backend.baseUrl(), token: String = TestApp.TOKEN): AffiliateSdk {
        val sdk = TestApp.newProcess()
        assertTrue(sdk.initialize(app, "dev-key", baseUrl, token))
        return sdk
    }

    /**
     * Uses `single`, so any test that calls it also asserts that the order id reached the backend
     * exactly once.
     */
    private fun sent(orderId: String) = backend.received().single { it.body?.get("orderId") == orderId }

    /**
     * Fetched on each call, because `newProcess` closes the previous database instance.
     */
    private fun dao() = AffiliateDatabase.getDatabase(app).conversionDao()

    /**
     * Builds a queued buy row for "click-r", campaign 5, with only the order id and retry count
     * varying; the id is left for the DAO to assign.
     */
    private fun row(orderId: String, retries: Int) = FailedConversionEntity(clickId = "click-r", campaignId = "5",
        action = "buy", orderId = orderId, orderName = null, actionTime = 1L, totalDiscount = null,
        totalSaleAmount = null, totalCommission = null, clientIp = null, userAgent = null,
        conversionParts = null, retryCount = retries)

    @Test
    fun initializeRestoresStoredUserIdAndRepeatDoesNothing() = runBlocking {
        // Saved before `initialize` to check that initialization reads the stored user id back.
        AffiliatePrefs.saveUserId(app, "stored-user")
        val sdk = initialized()
        assertEquals("stored-user", sdk.userId)
        // A repeat `initialize` returns true but changes nothing: the conversion below still
        // reaches the first backend with the first token, not port 1 with "other-token".
        assertTrue(sdk.initialize(app, "other-key", "http://127.0.0.1:1", "other-token"))

        assertTrue(sdk.createCustomConversion("click-i", "7", "open", "order-init").success)
        val headers = sent("order-init").headers
        // Header names are read in the form the backend recorded them, not as `ConversionClient`
        // spelled them.
        assertEquals("stored-user", headers["X-user-id"])
        assertEquals(TestApp.ANDROID_ID, headers["X-android-id"])
        assertEquals("vn.valrovo.sdk.affiliate", headers["X-bundle-id"])
        assertTrue(headers["User-agent"]!!.isNotBlank())
    }

    @Test
    fun buyConversionWithStoredIdsReachesBackend() = runBlocking {
        val sdk = initialized()
        // The arguments are click id, campaign id, publisher id, then the conversion-data JSON,
        // here null.
        AffiliatePrefs.saveClickAttribution(app, "click-1", "42", "pub-1", null)
        val part = ConversionPart(sku = "sku-1", url = null, price = 50000.0, discount = 0.0, saleAmount = 50000.0,
            currency = "VND", name = "Shirt", categoryName = null, categoryId = null, quantity = 1,
            commission = MonetaryAmount(5000.0, "VND"), calculateBy = "PERCENT")

        val result = sdk.createBuyConversion("order-buy-1", orderName = "Shirt",
            totalSaleAmount = Money(50000.0, "VND"), conversionParts = listOf(part))

        assertEquals(ConversionResult(true, null), result)
        val body = sent("order-buy-1").body
        assertEquals("buy", body["action"])
        assertEquals("click-1", body["clickId"])
        assertEquals("42", body["campaignId"])
        // `Money` is serialized as an object with `amount` and `currency`; the number reads back
        // as 50000.0, because parsed JSON numbers come back as Double.
        assertEquals(mapOf("amount" to 50000.0, "currency" to "VND"), body["totalSaleAmount"])
        assertEquals("sku-1", (body["conversionParts"] as List<*>).map { (it as Map<*, *>)["sku"] }.single())
    }

    @Test
    fun buyConversionIsRefusedWithoutInitializeOrStoredIds() = runBlocking {
        val sdk = TestApp.newProcess()
        // Before `initialize`, the buy call returns this error instead of sending anything.
        assertEquals(ConversionResult(false, "SDK not initialized"), sdk.createBuyConversion("order-none"))
        assertTrue(sdk.initialize(app, "dev-key", backend.baseUrl(), TestApp.TOKEN))
        // A whitespace-only click id counts as missing, so the buy is refused and no request is
        // made.
        AffiliatePrefs.saveClickAttribution(app, "  ", "42", "", null)
        assertEquals(ConversionResult(false, "No stored click_id or campaign_id found"), sdk.createBuyConversion("order-none"))
        assertTrue(backend.received().none { it.body?.get("orderId") == "order-none" })
    }

    @Test
    fun failedBuyIsQueuedAndResentWhenBackendIsBack() = runBlocking {
        // Nothing listens on this port, so the buy fails with a connection error and is queued; a
        // backend is opened on the same port later.
        val (deadUrl, port) = TestApp.deadBaseUrl()
        val sdk = initialized(deadUrl)
        AffiliatePrefs.saveClickAttribution(app, "click-q", "42", "pub-q", null)

        assertFalse(sdk.createBuyConversion("order-queued").success)
        // The failed buy is now the only row in the failure table.
        val queued = dao().getAllFailedConversions().first().single()
        assertEquals("order-queued", queued.orderId)

        // The backend comes up on the port the queued row points at, so the retry reaches it
        // without calling `initialize` again.
        val revived = ConversionBackend(port, TestApp.TOKEN)
        try {
            sdk.retryFailureConversion()
            assertEquals(0, dao().countFailedConversions())
            assertEquals("buy", revived.received().single().body["action"])
            // The resent request carries the actionTime stored in the row, not the time of the
            // retry.
            assertEquals(queued.actionTime, revived.received().single().body["actionTime"])
        } finally {
            revived.stop()
        }
    }

    @Test
    fun customConversionSendsGivenIdsAndDoesNotQueueFailure() = runBlocking {
        val sdk = initialized()
        assertEquals(ConversionResult(true, null), sdk.createCustomConversion("click-c", "77", "register", "order-c1"))
        assertEquals("register", sent("order-c1").body["action"])
        assertEquals("click-c", sent("order-c1").body["clickId"])

        // The backend rejects a second request with the same orderId. Custom conversions are never
        // queued on failure, so the table stays empty.
        val repeat = sdk.createCustomConversion("click-c", "77", "register", "order-c1")
        assertFalse(repeat.success)
        assertTrue(repeat.error!!.contains("Duplicate orderId"))
        assertEquals(0, dao().countFailedConversions())
    }

    @Test
    fun customConversionFromStoredUsesStoredIdsUntilCleared() = runBlocking {
        val sdk = initialized()
        AffiliatePrefs.saveClickAttribution(app, "click-s", "55", "pub-s", "{\"media_source\":\"partner\"}")
        assertEquals("click-s", sdk.getStoredClickId())
        assertEquals("55", sdk.getStoredCampaignId())
        assertEquals("pub-s", sdk.getStoredPublisherId())
        assertEquals(mapOf("media_source" to "partner"), sdk.getStoredConversionData())
        // Stored ids alone do not make the SDK ready; this SDK was initialized but never started.
        assertFalse(sdk.isReady())

        assertTrue(sdk.createCustomConversionFromStored("subscribe", "order-s1").success)
        assertEquals("click-s", sent("order-s1").body["clickId"])
        assertEquals("55", sent("order-s1").body["campaignId"])

        // `clearClickData` removes the stored click id, so later conversions from stored ids are
        // refused.
        ConversionManager.getInstance().clearClickData()
        assertNull(sdk.getStoredClickId())
        assertEquals(ConversionResult(false, "No stored click_id or campaign_id found"),
            sdk.createCustomConversionFromStored("subscribe", "order-s2"))
    }

    @Test
    fun userIdIsSavedSentAndRestored() = runBlocking {
        val sdk = initialized()
        // The setter also saves the value to preferences, where the next process picks it up.
        sdk.userId = "user-42"
        assertEquals("user-42", AffiliatePrefs.getUserId(app))
        assertTrue(sdk.createCustomConversion("click-u", "9", "login", "order-u1").success)
        assertEquals("user-42", sent("order-u1").headers["X-user-id"])

        // A fresh process restores the user id from preferences during `initialize`.
        assertEquals("user-42", initialized().userId)
    }

    @Test
    fun backendRejectionFailsWithItsMessage() = runBlocking {
        // With a token the backend does not accept, the backend's responseMessage becomes the
        // result's error.
        val sdk = initialized(token = "wrong-token")
        assertEquals(ConversionResult(false, "Invalid token"), sdk.createCustomConversion("click-t", "3", "open", "order-t1"))
    }

    @Test
    fun retryPassResendsRaisesCountsAndDropsRowsAtThreeRetries() = runBlocking {
        // Counts the log lines that report an empty retry pass, so the test knows when the
        // background passes started by `initialize` have finished.
        val passes = java.util.concurrent.atomic.AtomicInteger()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (message == "No retryable conversions found") passes.incrementAndGet()
            }
        })
        val sdk = initialized()
        // Both background passes of initialize have found the table empty before rows are queued.
        assertTrue(TestApp.await { passes.get() >= 2 })
        // This sends "order-dup" once, so every later resend of that order id is rejected as a
        // duplicate.
        assertTrue(sdk.createCustomConversion("click-r", "5", "buy", "order-dup").success)
        // Worked trace of one retry pass over these rows. The new row (retry count 0) is sent and
        // removed. The first dup row (count 0) is rejected, so it stays with count 1 and a
        // lastRetryTime. The second dup row (count 2) is rejected and reaches 3, so it is dropped.
        // The spent row (count 3) is dropped without being sent.
        dao().insert(row("order-retry-new", 0))
        val failing = dao().insert(row("order-dup", 0))
        dao().insert(row("order-dup", 2))
        dao().insert(row("order-retry-spent", 3))

        sdk.retryFailureConversion()

        val left = dao().getAllFailedConversions().first()
        assertEquals(listOf(failing), left.map { it.id })
        assertEquals(1, left.single().retryCount)
        assertTrue(left.single().lastRetryTime!! > 0)
        assertTrue(backend.received().any { it.body?.get("orderId") == "order-retry-new" })
        assertTrue(backend.received().none { it.body?.get("orderId") == "order-retry-spent" })
    }

    @Test
    fun concurrentRetryPassesSendEachQueuedRowOnce() = runBlocking {
        val sdk = TestApp.newProcess()
        val orders = listOf("order-once-1", "order-once-2", "order-once-3")
        val databases = java.util.concurrent.ConcurrentHashMap.newKeySet<AffiliateDatabase>()
        val barrier = java.util.concurrent.CyclicBarrier(4)
        // Four threads released together by the barrier all call `getDatabase`, and exactly one
        // instance must result.
        List(4) { kotlin.concurrent.thread { barrier.await(); databases.add(AffiliateDatabase.getDatabase(app)) } }
            .forEach { it.join() }
        assertEquals(1, databases.size)
        orders.forEach { dao().insert(row(it, 0)) }

        // `initialize` starts its own background passes, which may overlap the explicit pass
        // below. Each queued order must still be sent exactly once, because `sent` uses `single`.
        assertTrue(sdk.initialize(app, "dev-key", backend.baseUrl(), TestApp.TOKEN))
        sdk.retryFailureConversion()
        assertEquals(0, dao().countFailedConversions())
        orders.forEach { sent(it) }
    }

    @Test
    fun prefsValuesReadBackAndClearsRemoveWhatTheyName() {
        // Cleared first, because preferences remain from earlier tests in the same run.
        AffiliatePrefs.clearAll(app)
        AffiliatePrefs.saveClickAttribution(app, "c", "1", "p", "{\"k\":5}")
        AffiliatePrefs.saveAppsflyerId(app, "af-1")
        AffiliatePrefs.saveInstallTime(app, 123L)
        AffiliatePrefs.saveLastInstallReportTime(app, 456L)
        AffiliatePrefs.saveCampaignParams(app, "camp", "media", "s1", "s2", "s3", "s4", "s5")
        AffiliatePrefs.saveUserId(app, "u")
        assertEquals(listOf("c", "1", "p", "af-1", "camp", "media", "s1", "s2", "s3", "s4", "s5", "u"), listOf(
            AffiliatePrefs.getClickId(app), AffiliatePrefs.getCampaignId(app), AffiliatePrefs.getPublisherId(app),
            AffiliatePrefs.getAppsflyerId(app), AffiliatePrefs.getCampaign(app), AffiliatePrefs.getMediaSource(app),
            AffiliatePrefs.getAfSub1(app), AffiliatePrefs.getAfSub2(app), AffiliatePrefs.getAfSub3(app),
            AffiliatePrefs.getAfSub4(app), AffiliatePrefs.getAfSub5(app), AffiliatePrefs.getUserId(app)))
        // The stored JSON number 5 reads back as the Double 5.0.
        assertEquals(mapOf("k" to 5.0), AffiliatePrefs.getConversionData(app))
        assertEquals(123L, AffiliatePrefs.getInstallTime(app))
        assertEquals(456L, AffiliatePrefs.getLastInstallReportTime(app))

        AffiliatePrefs.clearUserId(app)
        // `clearClickData` removes the click id and campaign id but keeps the publisher id; only
        // `clearAll` removes that.
        AffiliatePrefs.clearClickData(app)
        assertNull(AffiliatePrefs.getUserId(app))
        assertNull(AffiliatePrefs.getClickId(app))
        assertNull(AffiliatePrefs.getCampaignId(app))
        assertEquals("p", AffiliatePrefs.getPublisherId(app))
        AffiliatePrefs.clearAll(app)
        assertNull(AffiliatePrefs.getPublisherId(app))
        // After `clearAll`, install time reads back as 0 rather than null.
        assertEquals(0L, AffiliatePrefs.getInstallTime(app))
    }

    @Test
    fun jsonConvertersGiveNullForNullAndBadJson() {
        // Null input and malformed JSON both convert to null instead of throwing, and a `Money`
        // value survives a round trip unchanged.
        val converters = JsonTypeConverters()
        assertNull(converters.moneyToJson(null))
        assertNull(converters.jsonToMoney(null))
        assertNull(converters.jsonToMoney("{not json"))
        assertNull(converters.jsonToConversionParts("[{"))
        assertEquals(Money(1.5, "USD"), converters.jsonToMoney(converters.moneyToJson(Money(1.5, "USD"))))
    }
}
