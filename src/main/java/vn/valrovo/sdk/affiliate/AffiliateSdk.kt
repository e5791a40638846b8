/*
 * Wraps AppsFlyerManager and ConversionManager behind one process-wide singleton that gates its
 * calls on its own initialized and started flags. initialize builds one ConversionClient from the
 * base URL, token, WebView user agent, Android ID and package name, and gives it to both managers.
 * It then restores any saved userId and launches a background retry of failed conversions. start
 * only forwards to the AppsFlyer manager and needs initialize first. The conversion methods need
 * only initialize and otherwise return a failed ConversionResult, while the getters for stored IDs
 * and data go straight to ConversionManager without any check.
 */
package vn.valrovo.sdk.affiliate

import android.content.Context
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import vn.valrovo.sdk.affiliate.conversion.ConversionManager
import vn.valrovo.sdk.affiliate.conversion.ConversionResult
import vn.valrovo.sdk.affiliate.manager.AppsFlyerManager
import vn.valrovo.sdk.affiliate.manager.InstallConversionResultCallback
import vn.valrovo.sdk.affiliate.manager.OnConversionDataCallback
import vn.valrovo.sdk.affiliate.model.ConversionPart
import vn.valrovo.sdk.affiliate.model.Money
import vn.valrovo.sdk.affiliate.network.ConversionClient
import vn.valrovo.sdk.affiliate.utils.AffiliatePrefs
import vn.valrovo.sdk.affiliate.utils.SentryLogger

/**
 * Main SDK class that provides a singleton interface around AppsFlyerManager
 * and ConversionManager, making the SDK easier to use and integrate.
 *
 * IMPORTANT: Call [initialize] before calling [start].
 */
class AffiliateSdk private constructor() {

    /**
     * Both managers are fetched as their own singletons when this object is built, so every
     * AffiliateSdk call reaches the same manager instances.
     */
    private val appsFlyerManager = AppsFlyerManager.getInstance()
    private val conversionManager = ConversionManager.getInstance()
    /**
     * Neither flag is ever reset: once initialized and started are true, repeat initialize and
     * start calls return true early without doing anything.
     */
    private var initialized = false
    private var started = false
    /**
     * Stays null until initialize runs; until then the userId setter cannot save to preferences.
     */
    private var appContext: Context? = null
    /**
     * Read by initialize, not the enableDebugLog argument, to decide whether to plant a Timber
     * DebugTree and what debug flag Sentry gets, so it must be set before initialize.
     */
    var enableDebug = false


    /**
     * User ID that can be set by the app
     * When set, it is passed to Sentry and the AppsFlyer manager and saved to preferences
     */
    var userId: String? = null
        set(value) {
            // A null value is stored in the field but is not forwarded to Sentry, the manager or
            // preferences, so whatever they last received stays there.
            field = value
            value?.let {
                SentryLogger.setUserId(it)
                appsFlyerManager.userId = it
                // Before initialize sets appContext, the ID reaches Sentry and the manager but is
                // not persisted.
                appContext?.let { context ->
                    AffiliatePrefs.saveUserId(context, it)
                }
            }
        }

    companion object {
        private const val TAG = "AffiliateSdk"

        @Volatile
        private var instance: AffiliateSdk? = null

        fun getInstance(): AffiliateSdk {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside the lock keeps two threads from each building one.
            return instance ?: synchronized(this) {
                instance ?: AffiliateSdk().also { instance = it }
            }
        }
    }


    /**
     * Initialize the SDK with required credentials and configuration
     * 
     * @param context Context used by the SDK
     * @param devKey Dev Key passed to the AppsFlyer manager
     * @param apiBaseUrl Base URL of your backend API
     * @param apiToken Authentication token for your backend
     * @param enableDebugLog Debug flag passed to the AppsFlyer manager (default: false)
     * @param onConversionDataCallback Optional callback to receive conversion data
     * @param installConversionResultCallback Optional callback to receive install conversion result
     * @param sentryDsn Sentry DSN (optional)
     * @return true if initialization was successful, false otherwise
     */
    fun initialize(
        context: Context,
        devKey: String,
        apiBaseUrl: String,
        apiToken: String,
        enableDebugLog: Boolean = false,
        onConversionDataCallback: OnConversionDataCallback? = null,
        installConversionResultCallback: InstallConversionResultCallback? = null,
        sentryDsn: String? = null
    ): Boolean {
        // A second call keeps the first configuration and returns true, ignoring the new context,
        // keys and callbacks.
        if (initialized) {
            Timber.w("SDK already initialized - operation: sdk_initialization, status: already_initialized")
            return true
        }
        
        try {
            // Set first so the userId setter, run later in this method, can persist the restored
            // ID.
            appContext = context.applicationContext

            if (enableDebug) {
                Timber.plant(Timber.DebugTree())
            }
            
            // Initialize Sentry if DSN is provided
            sentryDsn?.let { dsn ->
                if (dsn.isNotBlank()) {
                    SentryLogger.initialize(context, dsn, enableDebug)
                }
            }
            
            // Create network client with required parameters
            val webView = WebView(context)
            // The default user agent string is read from a WebView created just for this purpose
            // and is handed to the shared network client.
            val userAgent = webView.settings.userAgentString
            webView.destroy()
            // Bundle ID is read from the application context
            val bundleId = context.applicationContext.packageName
            // Together with the user agent and package name, this device ID is fixed into the one
            // client that both managers share.
            val androidId = appsFlyerManager.getAndroidId(context)
            val networkClient = ConversionClient(
                apiBaseUrl,
                apiToken,
                userAgent,
                androidId,
                bundleId
            )
            
            // Initialize AppsFlyer manager with dependencies
            appsFlyerManager.initialize(
                context,
                devKey,
                enableDebugLog,
                networkClient
            )
            
            // Initialize conversion manager with the same network client
            conversionManager.initialize(context, networkClient)
            
            // Set callbacks
            appsFlyerManager.setConversionDataCallback(onConversionDataCallback)
            appsFlyerManager.setInstallConversionCallback(installConversionResultCallback)
            
            // Set before the stored userId is restored and before the retry coroutine starts,
            // because retryFailureConversion returns early while this flag is false.
            initialized = true

            // Load userId from storage and set it if exists
            val storedUserId = AffiliatePrefs.getUserId(context)
            // A blank or missing stored value is ignored; otherwise assigning through the setter
            // pushes it to Sentry and the manager and writes it back to preferences.
            if (!storedUserId.isNullOrBlank()) {
                userId = storedUserId
                Timber.i("Loaded stored userId: $storedUserId")
            }

            Timber.i("Affiliate SDK initialized successfully")
            
            // Retry failed conversions after initialization in background
            CoroutineScope(Dispatchers.IO).launch {
                // The retry runs on an unscoped IO coroutine, so initialize returns true without
                // waiting for it and its failures are only logged.
                try {
                    retryFailureConversion()
                } catch (e: Exception) {
                    Timber.w(e, "Failed to retry failed conversions during initialization")
                }
            }
            
            return true
        } catch (e: Exception) {
            // Any exception returns false; if it was thrown before the initialized flag was set, a
            // later initialize call runs the whole setup again.
            Timber.e(e, "Failed to initialize SDK - operation: sdk_initialization")
            return false
        }
    }

    /**
     * Start the SDK with the given context
     * 
     * @param context Context passed to the AppsFlyer manager
     * @return true if SDK started successfully, false otherwise
     */
    fun start(context: Context): Boolean {
        // start refuses to run before initialize and reports that as an error log rather than the
        // info log the conversion methods use.
        if (!initialized) {
            Timber.e("SDK not initialized. Call initialize() first.")
            return false
        }
        
        if (started) {
            Timber.w("SDK already started")
            return true
        }
        
        try {
            // Start AppsFlyer SDK
            appsFlyerManager.start(context)
            // Only marked started when the manager's start returns without throwing, so a failed
            // start can be retried.
            started = true
            
            Timber.i("Affiliate SDK started successfully")
            return true
        } catch (e: Exception) {
            Timber.e(e, "Failed to start SDK - operation: sdk_start")
            return false
        }
    }

    /**
     * Create a buy conversion with only order ID
     * 
     * @param orderId The unique order identifier
     * @return ConversionResult with success status and optional error message
     */
    suspend fun createBuyConversion(orderId: String): ConversionResult {
        // Every conversion method checks only initialized, not started, so conversions can be sent
        // before start is called.
        if (!initialized) {
            Timber.i("Attempted to create buy conversion without SDK initialization - operation: create_buy_conversion, error: sdk_not_initialized")
            return ConversionResult(false, "SDK not initialized")
        }
        
        // Forwards just the order ID to the conversion manager, whose result is returned
        // unchanged.
        return conversionManager.createBuyConversion(orderId)
    }

    /**
     * Create a buy conversion with full details
     * 
     * @param orderId The unique order identifier
     * @param orderName Optional order name
     * @param actionTime Optional action timestamp
     * @param totalDiscount Optional discount amount
     * @param totalSaleAmount Optional sale amount  
     * @param totalCommission Optional commission amount
     * @param clientIp Optional client IP address
     * @param userAgent Optional user agent string
     * @param conversionParts Optional list of conversion parts
     * @return ConversionResult with success status and optional error message
     */
    suspend fun createBuyConversion(
        orderId: String,
        orderName: String? = null,
        actionTime: Long? = null,
        totalDiscount: Money? = null,
        totalSaleAmount: Money? = null,
        totalCommission: Money? = null,
        clientIp: String? = null,
        userAgent: String? = null,
        conversionParts: List<ConversionPart>? = null
    ): ConversionResult {
        if (!initialized) {
            Timber.i("Attempted to create buy conversion without SDK initialization - operation: create_buy_conversion, error: sdk_not_initialized")
            return ConversionResult(false, "SDK not initialized")
        }
        
        // Arguments are passed positionally, so their order must match the parameter list of
        // ConversionManager's createBuyConversion.
        return conversionManager.createBuyConversion(
            orderId, orderName, actionTime, totalDiscount, totalSaleAmount,
            totalCommission, clientIp, userAgent, conversionParts
        )
    }

    /**
     * Create a custom conversion with clickId and campaignId
     *
     * @param clickId The click ID to attribute the conversion to
     * @param campaignId The campaign ID
     * @param action The action type
     * @param orderId The unique order identifier
     * @param orderName Optional order name
     * @param actionTime Optional action timestamp
     * @param totalCommission Optional commission amount
     * @param totalSaleAmount Optional sale amount
     * @param totalDiscount Optional discount amount
     * @param clientIp Optional client IP address
     * @param userAgent Optional user agent string
     * @param conversionParts Optional list of conversion parts
     * @return ConversionResult with success status and optional error message
     */
    suspend fun createCustomConversion(
        clickId: String,
        campaignId: String,
        action: String,
        orderId: String,
        orderName: String? = null,
        actionTime: Long? = null,
        totalDiscount: Money? = null,
        totalSaleAmount: Money? = null,
        totalCommission: Money? = null,
        clientIp: String? = null,
        userAgent: String? = null,
        conversionParts: List<ConversionPart>? = null,
    ): ConversionResult {
        if (!initialized) {
            Timber.i("Attempted to create custom conversion without SDK initialization - operation: create_custom_conversion, error: sdk_not_initialized")
            return ConversionResult(false, "SDK not initialized")
        }

        // Arguments go positionally in this method's declaration order, so any reorder here or in
        // ConversionManager must be made in both places.
        return conversionManager.createCustomConversion(
            clickId,
            campaignId,
            action,
            orderId,
            orderName,
            actionTime,
            totalDiscount,
            totalSaleAmount,
            totalCommission,
            clientIp,
            userAgent,
            conversionParts
        )
    }

    /**
     * Create a custom conversion with optional parameters
     * Uses stored conversion data
     * 
     * @param action The action type
     * @param orderId The unique order identifier
     * @param orderName Optional order name
     * @param actionTime Optional action timestamp
     * @param totalCommission Optional commission amount
     * @param totalSaleAmount Optional sale amount  
     * @param totalDiscount Optional discount amount
     * @param clientIp Optional client IP address
     * @param userAgent Optional user agent string
     * @param conversionParts Optional list of conversion parts
     * @return ConversionResult with success status and optional error message
     */
    suspend fun createCustomConversionFromStored(
        action: String,
        orderId: String,
        orderName: String? = null,
        actionTime: Long? = null,
        totalDiscount: Money? = null,
        totalSaleAmount: Money? = null,
        totalCommission: Money? = null,
        clientIp: String? = null,
        userAgent: String? = null,
        conversionParts: List<ConversionPart>? = null,
    ): ConversionResult {
        if (!initialized) {
            Timber.i("Attempted to create custom conversion from stored without SDK initialization - operation: create_custom_conversion_stored, error: sdk_not_initialized")
            return ConversionResult(false, "SDK not initialized")
        }

        // Differs from createCustomConversion only by taking no clickId or campaignId; the
        // conversion manager is left to supply them from its stored conversion data.
        return conversionManager.createCustomConversionFromStored(
            action,
            orderId,
            orderName,
            actionTime,
            totalDiscount,
            totalSaleAmount,
            totalCommission,
            clientIp,
            userAgent,
            conversionParts)
    }

    /**
     * Check if the SDK is ready
     * @return true if SDK is initialized and started
     */
    fun isReady(): Boolean = initialized && started

    /**
     * Get stored click ID for manual use if needed
     * @return Stored click ID
     */
    fun getStoredClickId(): String? {
        // Unlike the conversion methods, these getters skip the initialized check and return the
        // conversion manager's value directly, which may be null.
        return conversionManager.getStoredClickId()
    }

    /**
     * Get stored campaign ID for manual use if needed 
     * @return Stored campaign ID
     */
    fun getStoredCampaignId(): String? {
        return conversionManager.getStoredCampaignId()
    }

    /**
     * Get stored publisher ID
     * @return Stored publisher ID
     */
    fun getStoredPublisherId(): String? {
        // The publisher ID is read from the value the conversion manager stores as its install
        // tag.
        return conversionManager.getStoredInstallTag()
    }

    /**
     * Get raw stored conversion data for advanced use cases
     * @return Raw conversion data map
     */
    fun getStoredConversionData(): Map<String, Any>? {
        // The map is returned as the conversion manager gives it, with no copy made here.
        return conversionManager.getStoredConversionData()
    }

    /**
     * Retry any failed conversions from previous attempts
     * Does nothing if the SDK is not initialized
     */
    suspend fun retryFailureConversion() {
        // Called from the background coroutine in initialize and also open to apps; before
        // initialize it only logs and returns.
        if (!initialized) {
            Timber.i("Attempted to retry failed conversions without SDK initialization - operation: retry_failed_conversions, error: sdk_not_initialized")
            return
        }
        
        // Which conversions count as failed and how they are resent is left to the conversion
        // manager.
        conversionManager.retryFailedConversions()
    }
}
