/*
 * Wraps the AppsFlyer SDK in a process-wide singleton that sets up attribution and turns
 * first-launch conversion data into an install conversion request. initialize stores the
 * application context and ConversionClient and registers a conversion listener with AppsFlyer;
 * start then begins tracking and does nothing until initialize has run. When AppsFlyer delivers
 * conversion data, handleConversionData runs on an IO coroutine, saves click attribution to
 * AffiliatePrefs, falls back to InstallReferrerFetcher when AppsFlyer lacks a click or campaign
 * id, and asks ConversionManager to create the install conversion. Raw data goes to
 * conversionDataCallback, the final ConversionResult to installConversionCallback, and deep-link
 * opens are saved as campaign parameters.
 */
package vn.valrovo.sdk.affiliate.manager

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.appsflyer.AFLogger
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import vn.valrovo.sdk.affiliate.conversion.ConversionManager
import vn.valrovo.sdk.affiliate.conversion.ConversionResult
import vn.valrovo.sdk.affiliate.network.ConversionClient
import vn.valrovo.sdk.affiliate.utils.AffiliatePrefs
import vn.valrovo.sdk.affiliate.utils.InstallReferrerFetcher
import vn.valrovo.sdk.affiliate.utils.ReferrerInfo

/**
 * Singleton class for managing AppsFlyer SDK
 */
class AppsFlyerManager private constructor() {
    /**
     * Null until initialize runs; start reaches the SDK only through this reference.
     */
    private var appsFlyerLib: AppsFlyerLib? = null
    /**
     * Becomes true only at the end of initialize; it blocks a second initialize and lets start
     * proceed.
     */
    private var initialized = false
    /**
     * Holds the application context rather than the caller's, so the static singleton does not
     * keep an Activity alive. While null, preference writes and the referrer lookup are skipped.
     */
    private var appContext: Context? = null
    /**
     * Receives userId changes; while null, a userId set on this manager is kept here but not
     * forwarded.
     */
    private var networkManager: ConversionClient? = null
    /**
     * Read at the moment data arrives, so a callback set later misses results already delivered;
     * it may run on an IO thread.
     */
    private var conversionDataCallback: OnConversionDataCallback? = null
    /**
     * Invoked from the IO coroutine started in onConversionDataSuccess, never on the thread that
     * set it.
     */
    private var installConversionCallback: InstallConversionResultCallback? = null

    companion object {
        /**
         * The lint warning is suppressed because the instance holds a Context; only the
         * application context is ever stored in it.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: AppsFlyerManager? = null

        /**
         * Double-checked locking: the volatile read is the fast path, and the re-check inside
         * synchronized ensures two racing threads create only one instance.
         */
        fun getInstance(): AppsFlyerManager {
            return instance ?: synchronized(this) {
                instance ?: AppsFlyerManager().also { instance = it }
            }
        }
    }

    /**
     * Returns the referrer only when InstallReferrerFetcher judges it valid, after saving it as
     * click attribution; an invalid referrer or any exception yields null, which the caller treats
     * the same as missing ids.
     */
    private suspend fun handleInstallReferrer(context: Context): ReferrerInfo? {
        return try {
            val referrerInfo = InstallReferrerFetcher.fetchReferrer(context)
            if (InstallReferrerFetcher.isValid(referrerInfo)) {
                Timber.i("✅ Install Referrer found affiliate parameters - ClickId: ${referrerInfo.clickId}, CampaignId: ${referrerInfo.campaignId}")
                val allParams = referrerInfo.toParamMap()
                // Missing id fields are stored as empty strings, and the full parameter map is
                // kept as JSON. This overwrites the attribution saved earlier in
                // handleConversionData.
                AffiliatePrefs.saveClickAttribution(
                    context,
                    referrerInfo.clickId ?: "",
                    referrerInfo.campaignId ?: "",
                    referrerInfo.publisherId ?: "",
                    Gson().toJson(allParams)
                )
                Timber.i("💾 Install Referrer data stored - ClickId: ${referrerInfo.clickId}, CampaignId: ${referrerInfo.campaignId}")
                referrerInfo
            } else {
                Timber.w("⚠️ No valid affiliate parameters found in Install Referrer")
                null
            }
        } catch (e: Exception) {
            Timber.e(e, "❌ Error getting Install Referrer data")
            null
        }
    }

    /**
     * Takes one of three outcomes. For example, is_first_launch true with click_id "c1" and
     * campaign_id "k1" saves the data and calls the API. First launch with a blank id tries the
     * install referrer instead. Any other launch returns a failed result without saving.
     */
    private suspend fun handleConversionData(conversionData: Map<String, Any>?): ConversionResult {
        Timber.i("🔄 handleConversionData called - Conversion data: $conversionData")
        // Safe casts mean a value of another type, such as a number, is treated like a missing key
        // and becomes "".
        var clickId = (conversionData?.get("click_id") as? String) ?: ""
        var campaignId = (conversionData?.get("campaign_id") as? String) ?: ""
        val afStatus = conversionData?.get("af_status") as? String
        var publisherId = (conversionData?.get("publisherId") as? String) ?: ""
        // A missing or non-Boolean flag counts as not a first launch.
        val isFirstLaunch = (conversionData?.get("is_first_launch") as? Boolean) ?: false

        Timber.i("📊 AF Status: $afStatus - ✅ Processing as affiliate install... - operation: affiliate_install, af_status: $afStatus, is_first_launch: $isFirstLaunch, publisherId: $publisherId")

        // Store click attribution for affiliate install (first time only)
        appContext?.let { context ->
            if (isFirstLaunch) {
                // Runs on every first launch, even when the ids are blank, so empty ids can be
                // stored here before the referrer path replaces them.
                AffiliatePrefs.saveClickAttribution(context, clickId, campaignId, publisherId, Gson().toJson(conversionData))
                Timber.i("💾 Click data: clickId=$clickId, campaignId=$campaignId, publisherId=$publisherId - ✅ Click data stored successfully")
            }
        }

        if (isFirstLaunch) {
            if (clickId.isNotBlank() && campaignId.isNotBlank()) {
                // Success is reported to this callback before the API call, whatever that call
                // returns.
                conversionDataCallback?.onResult(ConversionDataResult(true, conversionData))
                Timber.i("💾 Click data: clickId=${clickId}, campaignId=${campaignId}")
                return try {
                    Timber.i("🔄 Starting API call to create install conversion... - Request data: clickId=$clickId, campaignId=$campaignId, action=install")
                    // No ids are passed in; clickId and campaignId appear here only in the log
                    // text.
                    val result: ConversionResult = ConversionManager.getInstance().createInstallConversion()
                    if (result.success) {
                        Timber.i("✅ API call successful! - 🎯 Install conversion created successfully - operation: install_conversion, status: success, clickId: $clickId, campaignId: $campaignId")
                    } else {
                        Timber.e("❌ API call failed! - 📥 Error response: ${result.error} - 🚫 Failed to create install conversion: ${result.error} - operation: install_conversion, status: failed, error: ${result.error ?: "unknown"}, clickId: $clickId, campaignId: $campaignId")
                    }
                    result
                } catch (e: Exception) {
                    Timber.e(e, "💥 Exception during API call! - 📥 Exception details: ${e.message} - 🚫 Exception creating install conversion: ${e.message} - operation: install_conversion_creation, clickId: $clickId, campaignId: $campaignId")
                    // A thrown exception becomes a failed result, so installConversionCallback
                    // still gets a value.
                    ConversionResult(false, " 🚫 Exception creating install conversion: ${e.message} - operation: install_conversion_creation, clickId: $clickId, campaignId: $campaignId")
                }
            } else {
                Timber.i("🔍 No clickId/campaignId from AppsFlyer, checking Install Referrer for organic install...")
                // A var because it is assigned inside the lambda; it stays null when appContext is
                // null.
                var referrerInfo: ReferrerInfo? = null
                appContext?.let { context ->
                    referrerInfo = handleInstallReferrer(context)
                }
                val referrerClickId = referrerInfo?.clickId
                val referrerCampaignId = referrerInfo?.campaignId
                // Reported as success even when the referrer turns out to hold no ids either.
                conversionDataCallback?.onResult(ConversionDataResult(true, conversionData))
                // Both referrer ids must be non-blank; otherwise the install is reported as failed
                // and no API call is made.
                if (referrerClickId.isNullOrBlank() || referrerCampaignId.isNullOrBlank()) {
                    Timber.w("⚠️ No clickId or campaignId found from both AppsFlyer and Install Referrer - operation: affiliate_install, warning: missing_click_data")
                    return ConversionResult(false, "⚠️ No clickId or campaignId found from both AppsFlyer and Install Referrer - operation: affiliate_install, warning: missing_click_data")
                }
                Timber.i("💾 Using Install Referrer data: clickId=${referrerClickId}, campaignId=${referrerCampaignId}")
                return try {
                    Timber.i("🔄 Starting API call to create install conversion from Install Referrer... - Request data: clickId=$referrerClickId, campaignId=$referrerCampaignId, action=install")
                    // Same call as the AppsFlyer branch; the referrer ids reach it only through
                    // what handleInstallReferrer stored in AffiliatePrefs, if anything.
                    val result: ConversionResult = ConversionManager.getInstance().createInstallConversion()
                    if (result.success) {
                        Timber.i("✅ API call successful! - 🎯 Install conversion created successfully from Install Referrer - operation: install_conversion, status: success, clickId: $referrerClickId, campaignId: $referrerCampaignId")
                    } else {
                        Timber.e("❌ API call failed! - 📥 Error response: ${result.error} - 🚫 Failed to create install conversion from Install Referrer: ${result.error} - operation: install_conversion, status: failed, error: ${result.error ?: "unknown"}, clickId: $referrerClickId, campaignId: $referrerCampaignId")
                    }
                    result
                } catch (e: Exception) {
                    Timber.e(e, "💥 Exception during API call! - 📥 Exception details: ${e.message} - 🚫 Exception creating install conversion from Install Referrer: ${e.message} - operation: install_conversion_creation, clickId: $referrerClickId, campaignId: $referrerCampaignId")
                    ConversionResult(false, "🚫 Exception creating install conversion from Install Referrer: ${e.message} - operation: install_conversion_creation, clickId: $referrerClickId, campaignId: $referrerCampaignId")
                }
            }
        } else {
            Timber.i("ℹ️ Not an affiliate install, af_status: $afStatus - operation: affiliate_install")
            // Repeat launches end here, and this failed result is still delivered to
            // installConversionCallback.
            return ConversionResult(false, "ℹ️ Not an affiliate install, af_status: $afStatus - operation: affiliate_install")
        }
    }

    /**
     * Passing null clears the callback.
     */
    fun setConversionDataCallback(callback: OnConversionDataCallback?) {
        conversionDataCallback = callback
    }

    fun setInstallConversionCallback(callback: InstallConversionResultCallback?) {
        installConversionCallback = callback
    }

    /**
     * Initialize AppsFlyer SDK
     * @param context Application context
     * @param devKey AppsFlyer development key
     * @param enableDebugLog Whether to enable debug logging
     */
    fun initialize(context: Context, devKey: String, enableDebugLog: Boolean = false, networkManager: ConversionClient) {
        // A repeat call is ignored entirely, including any different devKey or networkManager.
        if (initialized) {
            Timber.w("AppsflyerManager already initialized - operation: appsflyer_initialization, status: already_initialized")
            return
        }
        appContext = context.applicationContext
        this.networkManager = networkManager

        appsFlyerLib = AppsFlyerLib.getInstance()
        appsFlyerLib?.apply {
            // Set log level and debug mode
            setLogLevel(AFLogger.LogLevel.VERBOSE)
            setDebugLog(enableDebugLog)

            // Initialize AppsFlyer
            init(devKey, object : AppsFlyerConversionListener {
                override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
                    Timber.i("onConversionDataSuccess: $conversionData - operation: appsflyer_callback, callback: onConversionDataSuccess")
                    // A new scope that is tied to no lifecycle moves the suspending referrer and
                    // network work off the SDK's callback thread, so the result callback runs on
                    // an IO thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        val result = handleConversionData(conversionData)
                        installConversionCallback?.onResult(result)
                    }
                }

                override fun onConversionDataFail(errorMessage: String?) {
                    Timber.e("onConversionDataFail: $errorMessage - operation: appsflyer_callback, callback: onConversionDataFail, error: ${errorMessage ?: "unknown"}")
                    // Failure carries null data; installConversionCallback is not called in this
                    // case.
                    conversionDataCallback?.onResult(ConversionDataResult(false, null, errorMessage))
                }

                override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
                    Timber.i("onAppOpenAttribution: $attributionData - operation: appsflyer_callback, callback: onAppOpenAttribution")
                    // Deep-link opens only store campaign parameters and never start a conversion
                    // request.
                    handleDeepLinkAttribution(attributionData)
                }

                override fun onAttributionFailure(error: String?) {
                    // Logged only; no callback is told of this failure.
                    Timber.e("onAttributionFailure: $error - operation: appsflyer_callback, callback: onAttributionFailure, error: ${error ?: "unknown"}")
                }
            }, context)
        }

        // Set only after the SDK listener is registered; start checks this flag first.
        initialized = true
        Timber.i("AppsflyerManager initialized successfully - operation: appsflyer_initialization, status: success")
    }

    /**
     * Null data does nothing; keys missing from the map are passed to saveCampaignParams as null.
     */
    private fun handleDeepLinkAttribution(attributionData: Map<String, String>?) {
        attributionData?.let { data ->
            Timber.i("App opened from deep link: $data - operation: deep_link_attribution, data: $data")
            
            // Extract and store deep link parameters
            val campaign = data["campaign"]
            val mediaSource = data["media_source"]
            val afSub1 = data["af_sub1"]
            val afSub2 = data["af_sub2"]
            val afSub3 = data["af_sub3"]
            val afSub4 = data["af_sub4"]
            val afSub5 = data["af_sub5"]
            
            // Store parameters for future use
            appContext?.let { context ->
                AffiliatePrefs.saveCampaignParams(
                    context,
                    campaign,
                    mediaSource,
                    afSub1,
                    afSub2,
                    afSub3,
                    afSub4,
                    afSub5
                )
                Timber.i("Deep link parameters saved: %s", mapOf("campaign" to (campaign ?: "null"), "media_source" to (mediaSource ?: "null")))
            }
        }
    }

    /**
     * Reads the device's ANDROID_ID from secure settings and does not depend on initialize.
     */
    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    // Getter/Setter
    var userId: String? = null
        set(value) {
            field = value
            // Forwards every change, including null, to the client once initialize has supplied
            // one.
            networkManager?.setUserId(value)
        }

    /**
     * Start AppsFlyer tracking
     * @param context Application context
     */
    fun start(context: Context) {
        // Calling start before initialize only logs an error, so tracking never begins.
        if (!initialized) {
            Timber.e("AppsflyerManager not initialized. Call initialize() first.")
            return
        }

        // Uses the caller's context for this call rather than the stored application context.
        appsFlyerLib?.start(context)
        Timber.i("Appsflyer tracking started - operation: appsflyer_start")
    }
}
