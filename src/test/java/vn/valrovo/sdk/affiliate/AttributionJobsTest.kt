/*
 * Tests the SDK's attribution path. Each test sets AppsFlyer's answer and sometimes a Play Store
 * install referrer, then launches a fresh SDK process through `launch`. It then checks three
 * things: what reaches the two callbacks, what the SDK stores, and which install requests the
 * shared backend receives. Stored preferences are not cleared by `newProcess`, so a second
 * `launch` in the same test acts like a relaunch of an app that is already installed. Callbacks
 * can arrive after `start` returns, so tests that wait for them poll with `TestApp.await`, which
 * also runs the main looper.
 */
package vn.valrovo.sdk.affiliate

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.appsflyer.AppsFlyerLib
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import playstore.PlayStoreReferrerService
import timber.log.Timber
import vn.valrovo.sdk.affiliate.conversion.ConversionResult
import vn.valrovo.sdk.affiliate.manager.ConversionDataResult
import vn.valrovo.sdk.affiliate.manager.InstallConversionResultCallback
import vn.valrovo.sdk.affiliate.manager.OnConversionDataCallback
import vn.valrovo.sdk.affiliate.utils.AffiliatePrefs

/** Jobs 2, 7, 8 and 9 (and 11's getters), with the AppsFlyer and Play Store stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AttributionJobsTest {
    /**
     * Read through a getter, so each use returns the current Robolectric application.
     */
    private val app get() = TestApp.app
    /**
     * A copy-on-write list, because the callbacks may add results on another thread while the test
     * thread reads them.
     */
    private val dataResults = CopyOnWriteArrayList<ConversionDataResult>()
    private val installResults = CopyOnWriteArrayList<ConversionResult>()

    /** A new app process that initializes the SDK with both callbacks and starts it. */
    private fun launch(context: android.content.Context = app): AffiliateSdk {
        // Drops the SDK's singletons and closes its database, so this call behaves like a new
        // process, while saved preferences stay.
        val sdk = TestApp.newProcess()
        // Initialization always uses the application, but `start` takes the given context, so a
        // test can pass an Activity whose launch Intent carries a deep link.
        assertTrue(sdk.initialize(app, "dev-key", TestApp.backend.baseUrl(), TestApp.TOKEN,
            onConversionDataCallback = object : OnConversionDataCallback {
                override fun onResult(result: ConversionDataResult) { dataResults.add(result) }
            },
            installConversionResultCallback = object : InstallConversionResultCallback {
                override fun onResult(result: ConversionResult) { installResults.add(result) }
            }))
        // `start` must succeed here, which it only does after `initialize` has returned true.
        assertTrue(sdk.start(context))
        return sdk
    }

    /**
     * `single` throws when there is no matching install request or more than one, so the lookup
     * also asserts that exactly one was sent for that click id.
     */
    private fun installSent(clickId: String) =
        TestApp.backend.received().single { it.body?.get("clickId") == clickId && it.body["action"] == "install" }

    @Test
    fun startNeedsInitialize() {
        // Calling `start` on a fresh process that was never initialized returns false.
        assertFalse(TestApp.newProcess().start(app))
        // An attribution error does not stop the SDK from becoming ready once it is initialized
        // and started.
        AppsFlyerLib.setServerAnswer(null, "offline")
        val sdk = launch()
        assertTrue(sdk.isReady())
    }

    @Test
    fun firstLaunchAttributionIsSavedAndSentAsInstall() {
        AppsFlyerLib.setServerAnswer(mapOf("click_id" to "af-click", "campaign_id" to "42",
            "publisherId" to "pub-9", "af_status" to "Non-organic"), null)
        val sdk = launch()

        assertTrue(TestApp.await { installResults.isNotEmpty() })
        assertEquals(ConversionResult(true, null), installResults.single())
        assertTrue(dataResults.single().success)
        assertEquals("af-click", dataResults.single().data!!["click_id"])
        assertEquals("af-click", sdk.getStoredClickId())
        assertEquals("42", sdk.getStoredCampaignId())
        assertEquals("pub-9", sdk.getStoredPublisherId())
        assertEquals("Non-organic", sdk.getStoredConversionData()!!["af_status"])
        val install = installSent("af-click").body
        // The install order id begins with clickId, campaignId and publisherId joined by
        // underscores, then "install_"; for this answer that gives "af-click_42_pub-9_install_".
        assertTrue((install["orderId"] as String).startsWith("af-click_42_pub-9_install_"))
        // The single conversion part's sku equals the app's package name, the same value the
        // client sends as X-Bundle-Id.
        assertEquals("vn.valrovo.sdk.affiliate", ((install["conversionParts"] as List<*>).single() as Map<*, *>)["sku"])

        // A second launch keeps the earlier launch's preferences, and its install callback reports
        // a failure instead of a second install.
        launch()
        assertTrue(TestApp.await { installResults.size == 2 })
        assertFalse(installResults[1].success)
        assertTrue(installResults[1].error!!.contains("Not an affiliate install"))
    }

    @Test
    fun attributionFailureReachesConversionDataCallback() {
        AppsFlyerLib.setServerAnswer(null, "Server unreachable")
        launch()
        assertEquals(ConversionDataResult(false, null, "Server unreachable"), dataResults.single())
        assertTrue(installResults.isEmpty())
    }

    @Test
    fun blankAttributionFallsBackToPlayInstallReferrer() {
        PlayStoreReferrerService.install(app, "click_id=c9&campaign_id=43&publisherId=p1&publisher_name=P", 100L, 200L)
        // A blank click_id (" ") and an empty campaign_id both count as missing. The referrer's
        // ids c9 and 43 are used instead, and its other parameters, such as publisher_name, go
        // into the stored conversion data.
        AppsFlyerLib.setServerAnswer(mapOf("click_id" to " ", "campaign_id" to "", "af_status" to "Organic"), null)
        val sdk = launch()

        assertTrue(TestApp.await { installResults.isNotEmpty() })
        assertEquals(ConversionResult(true, null), installResults.single())
        assertEquals("c9", sdk.getStoredClickId())
        assertEquals("43", sdk.getStoredCampaignId())
        assertEquals("p1", sdk.getStoredPublisherId())
        assertEquals("P", sdk.getStoredConversionData()!!["publisher_name"])
        assertEquals("43", installSent("c9").body["campaignId"])
    }

    @Test
    fun referrerWithoutIdsGivesFailedInstall() {
        // This referrer has neither click_id nor campaign_id, so the install fails. The
        // conversion-data callback still reports success, because AppsFlyer did answer.
        PlayStoreReferrerService.install(app, "utm_source=google-play&utm_medium=organic", 100L, 200L)
        AppsFlyerLib.setServerAnswer(mapOf("af_status" to "Organic"), null)
        launch()

        assertTrue(TestApp.await { installResults.isNotEmpty() })
        assertFalse(installResults.single().success)
        assertTrue(installResults.single().error!!.contains("No clickId or campaignId found"))
        assertTrue(dataResults.single().success)
    }

    @Test
    fun deepLinkParametersAreSaved() {
        AppsFlyerLib.setServerAnswer(null, "offline")
        // The "%25" in the link must come back decoded, so the stored campaign is "50%off".
        val link = Uri.parse("https://go.example/app?campaign=50%25off&media_source=partner" +
            "&af_sub1=s1&af_sub2=s2&af_sub3=s3&af_sub4=s4&af_sub5=s5")
        val activity = Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        // The debug tree is planted only for the launch and uprooted right after, so its logging
        // does not carry into other tests.
        Timber.plant(Timber.DebugTree())
        launch(activity)
        Timber.uprootAll()

        assertEquals(listOf("50%off", "partner", "s1", "s2", "s3", "s4", "s5"), listOf(
            AffiliatePrefs.getCampaign(app), AffiliatePrefs.getMediaSource(app), AffiliatePrefs.getAfSub1(app),
            AffiliatePrefs.getAfSub2(app), AffiliatePrefs.getAfSub3(app), AffiliatePrefs.getAfSub4(app),
            AffiliatePrefs.getAfSub5(app)))
    }
}
