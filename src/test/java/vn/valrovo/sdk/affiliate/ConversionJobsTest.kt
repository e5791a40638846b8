package vn.valrovo.sdk.affiliate

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.valrovo.sdk.affiliate.utils.AffiliatePrefs

@RunWith(RobolectricTestRunner::class)
class ConversionJobsTest {
    @Test
    fun buyConversionWithStoredIdsReachesBackend() = runBlocking {
        val sdk = TestApp.newProcess()
        assertTrue(sdk.initialize(TestApp.app, "dev-key", TestApp.backend.baseUrl(), TestApp.TOKEN))
        AffiliatePrefs.saveClickAttribution(TestApp.app, "click-1", "42", "pub-1", null)

        val result = sdk.createBuyConversion("order-buy-1")

        assertEquals(null, result.error)
        assertTrue(result.success)
        val request = TestApp.backend.received().last { it.body?.get("orderId") == "order-buy-1" }
        assertEquals("buy", request.body["action"])
        assertEquals("vn.valrovo.sdk.affiliate", request.headers["X-bundle-id"])
    }
}
