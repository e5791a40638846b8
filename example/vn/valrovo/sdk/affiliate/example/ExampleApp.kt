/*
 * Example: an app's use of the SDK, hosted by Robolectric. It does the device's and the servers'
 * part (ANDROID_ID, the backend and Sentry stand-ins, AppsFlyer's answer, the Play Store referrer)
 * and then calls AffiliateSdk as an app does, printing each result.
 * Run: mvn -Pexample test
 */
package vn.valrovo.sdk.affiliate.example

import android.os.Looper
import android.provider.Settings
import com.appsflyer.AppsFlyerLib
import io.sentry.Sentry
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playstore.PlayStoreReferrerService
import server.ConversionBackend
import server.SentryReceiver
import vn.valrovo.sdk.affiliate.AffiliateSdk
import vn.valrovo.sdk.affiliate.conversion.ConversionResult
import vn.valrovo.sdk.affiliate.manager.ConversionDataResult
import vn.valrovo.sdk.affiliate.manager.InstallConversionResultCallback
import vn.valrovo.sdk.affiliate.manager.OnConversionDataCallback
import vn.valrovo.sdk.affiliate.model.ConversionPart
import vn.valrovo.sdk.affiliate.model.MonetaryAmount
import vn.valrovo.sdk.affiliate.model.Money

@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "3f2a9c1b7d4e6a80")
        // The token given here is the same one passed to initialize below.
        val backend = ConversionBackend(0, "example-token")
        val sentry = SentryReceiver(0)
        // With a non-null attribution, the AppsFlyerLib stub's start passes this map, plus
        // is_first_launch (true on the first start only), to onConversionDataSuccess; the null
        // error is used only when no attribution is set.
        AppsFlyerLib.setServerAnswer(mapOf("click_id" to "clk-1001", "campaign_id" to "42",
            "publisherId" to "pub-7", "af_status" to "Non-organic", "media_source" to "affiliate"), null)
        PlayStoreReferrerService.install(app, "click_id=clk-1001&campaign_id=42&publisherId=pub-7", 1765900000L, 1765900100L)

        // Stays null until the install callback below assigns it; the wait loop polls it.
        var installResult: ConversionResult? = null
        val sdk = AffiliateSdk.getInstance()
        sdk.enableDebug = true
        println("initialize: " + sdk.initialize(app, "example-dev-key", backend.baseUrl(), "example-token",
            onConversionDataCallback = object : OnConversionDataCallback {
                override fun onResult(result: ConversionDataResult) = println("conversion data: $result")
            },
            installConversionResultCallback = object : InstallConversionResultCallback {
                override fun onResult(result: ConversionResult) {
                    println("install conversion: $result")
                    installResult = result
                }
            },
            sentryDsn = sentry.dsn()))
        println("start: " + sdk.start(app))
        // Idles the main looper so work the SDK posted there can run, and sleeps 20 ms between
        // checks until the install conversion callback has set installResult.
        while (installResult == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println("isReady: " + sdk.isReady())
        sdk.userId = "user-2024"

        println("buy (short): " + sdk.createBuyConversion("order-1001"))
        val part = ConversionPart(sku = "SKU-9", url = "https://shop.example/p/9", price = 250000.0,
            discount = 50000.0, saleAmount = 200000.0, currency = "VND", name = "Headphones",
            categoryName = "Audio", categoryId = "audio", quantity = 1,
            commission = MonetaryAmount(20000.0, "VND"), calculateBy = "PERCENT")
        // Passes a list with one ConversionPart, unlike the short form above, which passes only
        // the order ID.
        println("buy (full): " + sdk.createBuyConversion("order-1002", "Headphones", System.currentTimeMillis(),
            Money(50000.0, "VND"), Money(200000.0, "VND"), Money(20000.0, "VND"), "203.0.113.7", null, listOf(part)))
        println("custom: " + sdk.createCustomConversion("clk-2002", "43", "register", "order-2001"))
        println("custom from stored: " + sdk.createCustomConversionFromStored("subscribe", "order-3001"))
        println("stored: clickId=${sdk.getStoredClickId()} campaignId=${sdk.getStoredCampaignId()} " +
            "publisherId=${sdk.getStoredPublisherId()} data=${sdk.getStoredConversionData()}")
        sdk.retryFailureConversion()
        println("retryFailureConversion: done")

        // Waits up to 2000 ms for Sentry to send queued events, so the receiver's item count
        // includes them.
        Sentry.flush(2000)
        println("backend received ${backend.received().size} requests; Sentry receiver kept ${sentry.items().size} items")
        // Both servers are stopped only after their received counts have been printed.
        backend.stop()
        sentry.stop()
    }
}
