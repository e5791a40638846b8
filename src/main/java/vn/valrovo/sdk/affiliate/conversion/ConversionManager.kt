/*
 * Sends affiliate conversion events (buy, install or any named action) to a ConversionClient,
 * using click and campaign ids read from AffiliatePrefs, and keeps failed buy and install sends in
 * a FailedConversionRepository so they can be sent again. A process-wide singleton must be
 * initialize()d first. It holds the application context, the repository and the client that every
 * other method reads. Each create method awaits retryFailedConversions, checks the ids, builds a
 * ConversionRequest and turns the client's Result into a ConversionResult. A retry pass resends a
 * snapshot of the queued entities, deletes the ones that succeed, raises the retry count of the
 * rest, then calls deleteExceededRetries.
 */
package vn.valrovo.sdk.affiliate.conversion

import android.annotation.SuppressLint
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import timber.log.Timber
import vn.valrovo.sdk.affiliate.database.FailedConversionEntity
import vn.valrovo.sdk.affiliate.database.FailedConversionRepository
import vn.valrovo.sdk.affiliate.model.ConversionPart
import vn.valrovo.sdk.affiliate.model.ConversionRequest
import vn.valrovo.sdk.affiliate.model.MonetaryAmount
import vn.valrovo.sdk.affiliate.model.Money
import vn.valrovo.sdk.affiliate.network.ConversionClient
import vn.valrovo.sdk.affiliate.utils.AffiliatePrefs

/**
 * ConversionManager handles api conversion functionality including:
 * - Buy conversions (purchases)
 * - Install and custom conversions
 * - Stored click_id and campaign_id management
 */
class ConversionManager private constructor() {

  /**
   * Assigned only by initialize. It stays null until then, so the prefs getters return null and
   * the name helpers return their placeholder strings.
   */
  private var context: Context? = null
  /**
   * Every call site uses a safe call on this field. A null client gives "Network manager not
   * available" and no exception.
   */
  private var networkManager: ConversionClient? = null
  private var repository: FailedConversionRepository? = null
  /**
   * Gate checked by the buy, install and custom paths before they do anything else, including the
   * retry pass.
   */
  private var initialized = false
  private val retryMutex = Mutex()

  companion object {
    /**
     * The suppression covers a Context held in a static field. initialize only ever stores the
     * application context, never the Activity passed in.
     */
    @SuppressLint("StaticFieldLeak")
    @Volatile
    private var instance: ConversionManager? = null

    fun getInstance(): ConversionManager =
        instance ?: synchronized(this) {
          instance ?: ConversionManager().also { instance = it }
        }
  }

  /**
   * Initialize the conversion manager with context and control data
   * @param context Application or Activity context
   * @param networkManager Client that sends the conversions
   */
  fun initialize(context: Context, networkManager: ConversionClient) {
    this.context = context.applicationContext
    // Built fresh on every initialize call, so calling initialize again replaces both the
    // repository and the client.
    this.repository = FailedConversionRepository(context.applicationContext)
    this.networkManager = networkManager
    // The fields above are set before this flag, so a create call that passes the gate finds them
    // assigned on this thread.
    this.initialized = true
    Timber.i("ConversionManager initialized - operation: conversion_manager_initialization")

    // Retry failed conversions in the background
    CoroutineScope(Dispatchers.IO).launch {
      // The coroutine is launched in a new scope that nothing keeps or cancels. This try/catch
      // stops a retry error from reaching the scope, which has no exception handler.
      try {
        retryFailedConversions()
      } catch (e: Exception) {
        Timber.e(e, "Failed to retry failed conversions during initialization")
      }
    }
  }

  /**
   * Create a buy conversion with only an order identifier
   * @param orderId Unique order identifier
   * @return ConversionResult indicating success or failure
   */
  suspend fun createSimpleBuyConversion(orderId: String): ConversionResult {
    // Delegates with every optional field null. The send therefore uses the current time and
    // carries no amounts, names or parts.
    return createBuyConversion(orderId)
  }

  /**
   * Create a buy conversion
   * @param orderId Unique order identifier
   * @param orderName Name of the order/product
   * @param actionTime Unix epoch in milliseconds (optional, defaults to current time)
   * @param totalDiscount Total discount amount with currency
   * @param totalSaleAmount Total sale amount with currency
   * @param totalCommission Total commission amount with currency
   * @param clientIp Client IP address
   * @param userAgent Client user agent
   * @param conversionParts List of conversion parts
   * @return ConversionResult indicating success or failure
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
    // Returns before the retry pass, so an uninitialized manager neither retries nor reads prefs.
    if (!initialized) {
      Timber.i(
          "Attempted to create buy conversion without SDK initialization - operation: create_buy_conversion, error: sdk_not_initialized")
      return ConversionResult(false, "ConversionManager not initialized")
    }

    // Process failed conversions first
    retryFailedConversions()

    // The retry pass above is awaited, so queued conversions are resent before this one. It
    // catches its own exceptions, so none of them reach the catch below.
    try {
      val clickId = getStoredClickId()
      val campaignId = getStoredCampaignId()

      // Blank counts as missing. For example, a clickId of "  " fails the same as null, and
      // nothing is sent or queued.
      if (clickId.isNullOrBlank() || campaignId.isNullOrBlank()) {
        Timber.i(
            "No stored click_id or campaign_id found for buy conversion - operation: create_buy_conversion, error: missing_click_data")
        return ConversionResult(false, "No stored click_id or campaign_id found")
      }

      // A null actionTime becomes the current epoch milliseconds. The queued copy takes the same
      // time from this request, so a retried buy keeps its original time.
      val conversionRequest =
          ConversionRequest(
              clickId = clickId,
              campaignId = campaignId,
              action = "buy",
              orderId = orderId,
              orderName = orderName,
              actionTime = actionTime ?: System.currentTimeMillis(),
              totalDiscount = totalDiscount,
              totalSaleAmount = totalSaleAmount,
              totalCommission = totalCommission,
              clientIp = clientIp,
              userAgent = userAgent,
              conversionParts = conversionParts)

      // The safe call turns a missing client into null, which is handled next. Otherwise this is
      // the client's Result.
      val result = networkManager?.createConversion(conversionRequest)

      if (result == null) {
        return ConversionResult(false, "Network manager not available")
      }

      // fold is inline, so each return inside the lambdas leaves createBuyConversion directly, and
      // the outer return never receives a lambda value. Only a failed Result is queued for retry.
      return result.fold(
          onSuccess = {
            Timber.i("createBuyConversion Success: $it")
            return ConversionResult(true, null)
          },
          onFailure = {
            Timber.i("createBuyConversion Failed: $it")
            // Queue failed conversion for retry
            queueFailedConversion(
                clickId = clickId,
                campaignId = campaignId,
                action = "buy",
                orderId = orderId,
                orderName = orderName,
                actionTime = conversionRequest.actionTime,
                totalDiscount = totalDiscount,
                totalSaleAmount = totalSaleAmount,
                totalCommission = totalCommission,
                clientIp = clientIp,
                userAgent = userAgent,
                conversionParts = conversionParts)
            return ConversionResult(false, it.message ?: "Unknown error")
          })
    } catch (e: Exception) {
      // Reached when reading prefs, building the request or calling the client throws. These
      // errors are not queued, unlike a failed Result.
      Timber.e(e, "Error creating buy conversion: ${e.message}")
      return ConversionResult(false, e.message ?: "Unknown error")
    }
  }

  /**
   * Create an install conversion Automatically generated based on existing data and stored
   * click_id + campaign_id (no additional parameters)
   * @return ConversionResult indicating success or failure
   */
  suspend fun createInstallConversion(): ConversionResult {
    // Same gate as the buy path: no retry pass and no prefs read before initialize.
    if (!initialized) {
      Timber.i(
          "Attempted to create install conversion without SDK initialization - operation: create_install_conversion, error: sdk_not_initialized")
      return ConversionResult(false, "ConversionManager not initialized")
    }

    // Process failed conversions first
    retryFailedConversions()

    try {
      val clickId = getStoredClickId()
      val campaignId = getStoredCampaignId()
      // May be null. It is used only inside the generated order id.
      val installTag = getStoredInstallTag()

      if (clickId.isNullOrBlank() || campaignId.isNullOrBlank()) {
        Timber.i(
            "No stored click_id or campaign_id found for install conversion - operation: create_install_conversion, error: missing_click_data")
        return ConversionResult(false, "No stored click_id or campaign_id found")
      }

      // Generate automatic values based on existing data
      val packageName = getPackageName()
      // Gives the label from PackageManager, or the package name if the lookup fails. See
      // getAppName.
      val appName = getAppName()
      // One code is shared by the part, its commission and all three request totals, so they
      // always match.
      val currency = "VND"
      // Read once so the order id, the request and the queued copy share one timestamp. A retried
      // install keeps its original time.
      val actionTime = System.currentTimeMillis()

      // Create conversion part with minimal data
      val conversionPart =
          ConversionPart(
              sku = packageName,
              url = "https://play.google.com/store/apps/details?id=$packageName",
              price = 0.0,
              discount = 0.0,
              saleAmount = 0.0,
              currency = currency,
              categoryId = "App",
              name = appName,
              categoryName = "App",
              quantity = 1,
              commission = MonetaryAmount(0.0, currency),
              calculateBy = "FIXED")

      // Generate automatic order_id
      val orderId = "${clickId}_${campaignId}_${installTag}_install_${actionTime}"

      // String templates render null as "null". For example, clickId "c1", campaignId "k2", no
      // install tag and actionTime 1000 give orderId "c1_k2_null_install_1000". Each call reads
      // the clock again, so repeated calls produce different order ids.
      val conversionRequest =
          ConversionRequest(
              clickId = clickId,
              campaignId = campaignId,
              action = "install",
              orderId = orderId,
              orderName = appName,
              actionTime = actionTime,
              totalDiscount = Money(0.0, currency),
              totalSaleAmount = Money(0.0, currency),
              totalCommission = Money(0.0, currency),
              clientIp = null,
              userAgent = null,
              conversionParts = listOf(conversionPart))

      val result = networkManager?.createConversion(conversionRequest)

      if (result == null) {
        return ConversionResult(false, "Network manager not available")
      }

      // Same non-local returns as the buy path. A failure queues exactly what was sent: zero
      // amounts and the single app part.
      return result.fold(
          onSuccess = {
            Timber.i("createInstallConversion Success: $it")
            return ConversionResult(true, null)
          },
          onFailure = {
            Timber.i("createInstallConversion Failed: $it")
            // Queue failed conversion for retry
            queueFailedConversion(
                clickId = clickId,
                campaignId = campaignId,
                action = "install",
                orderId = orderId,
                orderName = appName,
                actionTime = actionTime,
                totalDiscount = Money(0.0, currency),
                totalSaleAmount = Money(0.0, currency),
                totalCommission = Money(0.0, currency),
                clientIp = null,
                userAgent = null,
                conversionParts = listOf(conversionPart))
            return ConversionResult(false, it.message ?: "Unknown error")
          })
    } catch (e: Exception) {
      // A thrown error here is logged and returned, but not queued.
      Timber.e(e, "Error creating install conversion: ${e.message}")
      return ConversionResult(false, e.message ?: "Unknown error")
    }
  }

  /**
   * Create a custom conversion with specified action type
   * @param clickId Click ID
   * @param campaignId Campaign ID
   * @param action Conversion action type
   * @param orderId Unique order identifier
   * @param orderName Name of the order/product
   * @param actionTime Unix epoch in milliseconds (optional, defaults to current time)
   * @param totalDiscount Total discount amount with currency
   * @param totalSaleAmount Total sale amount with currency
   * @param totalCommission Total commission amount with currency
   * @param clientIp Client IP address
   * @param userAgent Client user agent
   * @param conversionParts List of conversion parts
   * @return ConversionResult indicating success or failure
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
      conversionParts: List<ConversionPart>? = null
  ): ConversionResult {
    // Logs every argument, including clientIp and userAgent, before the init check, so rejected
    // calls are logged too. mapValues turns null values into the text "null".
    Timber.i(
        "🔄 createCustomConversion called - Parameters: ${mapOf(
        "clickId" to clickId,
        "campaignId" to campaignId,
        "action" to action,
        "orderId" to orderId,
        "orderName" to orderName,
        "actionTime" to actionTime,
        "totalDiscount" to totalDiscount,
        "totalSaleAmount" to totalSaleAmount,
        "totalCommission" to totalCommission,
        "clientIp" to clientIp,
        "userAgent" to userAgent,
        "conversionParts" to conversionParts)
          .mapValues { v -> v.value?.toString() ?: "null" }}, isInitialized: $initialized")
    if (!initialized) {
      Timber.e(
          "❌ ConversionManager not initialized - operation: create_custom_conversion, error: not_initialized")
      return ConversionResult(false, "ConversionManager not initialized")
    }

    // Process failed conversions first
    retryFailedConversions()

    // Here clickId and campaignId come from the caller and are not checked for blank.
    try {
      Timber.i("📋 Creating conversion request... ")

      val conversionRequest =
          ConversionRequest(
              clickId = clickId,
              campaignId = campaignId,
              action = action,
              orderId = orderId,
              orderName = orderName,
              actionTime = actionTime ?: System.currentTimeMillis(),
              totalDiscount = totalDiscount,
              totalSaleAmount = totalSaleAmount,
              totalCommission = totalCommission,
              clientIp = clientIp,
              userAgent = userAgent,
              conversionParts = conversionParts)

      Timber.i("✅ Conversion request created: $conversionRequest")

      Timber.i("🌐 Calling networkManager.createConversion... - networkManager: $networkManager")
      val result = networkManager?.createConversion(conversionRequest)

      // Logs the whole Result, or null when there is no client.
      Timber.i("📥 Network response received: $result")

      if (result == null) {
        Timber.e(
            "❌ Network manager not available - operation: create_custom_conversion, error: network_manager_unavailable")
        return ConversionResult(false, "Network manager not available")
      }

      // A failure is only logged with the ids. Nothing is written to the repository, so a failed
      // custom conversion is never retried.
      return result.fold(
          onSuccess = {
            Timber.i("✅ Conversion API call successful! - Response data: $it")
            Timber.i("Custom conversion created successfully")
            return ConversionResult(true, null)
          },
          onFailure = {
            Timber.e(
                it,
                "❌ Conversion API call failed! - Error: ${it.message} - operation: create_custom_conversion, click_id: $clickId, campaign_id: $campaignId")
            return ConversionResult(false, it.message ?: "Unknown error")
          })
    } catch (e: Exception) {
      // Like the failure branch, an exception is logged and returned but not queued.
      Timber.e(
          e,
          "💥 Exception in createCustomConversion! - Exception details: ${e.message} - operation: create_custom_conversion, click_id: $clickId, campaign_id: $campaignId")
      return ConversionResult(false, e.message ?: "Unknown error")
    }
  }

  /**
   * Reads the stored ids, then delegates to createCustomConversion, so failures are again not
   * queued. Before initialize there is no context, both ids read as null, and the call returns the
   * missing-ids message instead of "not initialized", without a retry pass.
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
    Timber.i("Start createCustomConversionFromStored")
    val clickId = getStoredClickId()
    val campaignId = getStoredCampaignId()
    // The last value logged is whether the missing-id check below will fail.
    Timber.i("GetData createCustomConversionFromStored ${clickId}, ${campaignId}  ${clickId.isNullOrBlank() || campaignId.isNullOrBlank()}")

    if (clickId.isNullOrBlank() || campaignId.isNullOrBlank()) {
      Timber.i(
          "No stored click_id or campaign_id found for stored conversion - operation: create_custom_conversion_stored, error: missing_click_data")
      return ConversionResult(false, "No stored click_id or campaign_id found")
    }
    return createCustomConversion(
        clickId = clickId,
        campaignId = campaignId,
        action = action,
        orderId = orderId,
        orderName = orderName,
        actionTime = actionTime,
        totalDiscount = totalDiscount,
        totalSaleAmount = totalSaleAmount,
        totalCommission = totalCommission,
        clientIp = clientIp,
        userAgent = userAgent,
        conversionParts = conversionParts)
  }

  /**
   * Each getter returns null whenever no context is set, which is the state before initialize.
   */
  fun getStoredClickId(): String? {
    return context?.let { AffiliatePrefs.getClickId(it) }
  }

  fun getStoredCampaignId(): String? {
    return context?.let { AffiliatePrefs.getCampaignId(it) }
  }

  /**
   * Returns the value AffiliatePrefs gives for getPublisherId. Install conversions put it in their
   * order id.
   */
  fun getStoredInstallTag(): String? {
    return context?.let { AffiliatePrefs.getPublisherId(it) }
  }

  /**
   * The return inside let leaves the function, so the final null is reached only when there is no
   * context.
   */
  fun getStoredConversionData(): Map<String, Any>? {
    context?.let {
      Timber.i("Getting stored conversion data ${it}")
      return AffiliatePrefs.getConversionData(it)
    }
    return null
  }

  /**
   * Clear all stored click data
   */
  fun clearClickData() {
    // Does nothing when no context is set. Once the data is cleared, buy, install and
    // stored-custom calls fail the id check until new click data is saved.
    context?.let {
      AffiliatePrefs.clearClickData(it)
      Timber.i("Stored click data cleared - operation: clear_click_data")
    }
  }

  /**
   * Retry failed conversions from the database
   * This method should be called during app initialization
   */
  suspend fun retryFailedConversions() {
    // Copied to a local so the null check and every later use see the same repository, even if
    // initialize replaces the field meanwhile.
    val repo = repository
    if (repo == null) {
      Timber.w("Failed conversion repository not available, skipping retry")
      return
    }

    // Checked before the database is read, so a pass with no client leaves every retry count
    // unchanged.
    if (networkManager == null) {
      Timber.w("Network manager not available, skipping retry")
      return
    }

    // first() takes one emission of the flow and stops collecting. The list is a snapshot, and
    // entities queued during this pass wait for the next pass. The lock makes concurrent passes
    // run one after another, so a later pass reads the snapshot after earlier sends are deleted.
    retryMutex.lock()
    try {
      // Lấy danh sách các conversion có thể retry (chưa vượt quá số lần retry tối đa)
      val retryableConversions = repo.observeFailedConversionsByRetries().first()

      if (retryableConversions.isEmpty()) {
        Timber.i("No retryable conversions found")
        return
      }

      Timber.i("🔄 Found ${retryableConversions.size} retryable conversions")

      // Entities are sent one at a time and each send is awaited. A slow send delays the rest, and
      // also the create call that started this pass.
      for (entity in retryableConversions) {
        // The per-entity catch keeps one failing entity from ending the loop. It raises that
        // entity's count and moves on.
        try {
          Timber.i("🔄 Retrying failed conversion: ${entity.id}")

          // Chuyển entity về ConversionRequest
          val conversionRequest =
              ConversionRequest(
                  clickId = entity.clickId,
                  campaignId = entity.campaignId,
                  action = entity.action,
                  orderId = entity.orderId,
                  orderName = entity.orderName,
                  actionTime = entity.actionTime ?: System.currentTimeMillis(),
                  totalDiscount = entity.totalDiscount,
                  totalSaleAmount = entity.totalSaleAmount,
                  totalCommission = entity.totalCommission,
                  clientIp = entity.clientIp,
                  userAgent = entity.userAgent,
                  conversionParts = entity.conversionParts,
              )

          // A stored null actionTime was replaced above with the time of this retry.
          val result = networkManager?.createConversion(conversionRequest)

          // The field is read again for each entity. If it is now null, the entity stays queued
          // with its count raised.
          if (result == null) {
            Timber.w("❌ Network manager not available for retry of conversion: ${entity.id}")
            // Tăng retry count nhưng không xóa
            repo.incrementRetryCount(entity.id)
            continue
          }

          // Success deletes the row by id. Failure keeps it with a higher count. An entity leaves
          // the queue only through success or through deleteExceededRetries after the loop.
          result.fold(
              onSuccess = {
                Timber.i("✅ Retry successful for conversion: ${entity.id}")
                // Xóa conversion thành công khỏi DB
                repo.deleteFailedConversionById(entity.id)
              },
              onFailure = { error ->
                Timber.w("❌ Retry failed for conversion: ${entity.id} - Error: ${error.message}")
                // Tăng retry count
                repo.incrementRetryCount(entity.id)
              })
        } catch (e: Exception) {
          Timber.e(e, "💥 Exception during retry of conversion: ${entity.id}")
          // Tăng retry count nếu có lỗi
          repo.incrementRetryCount(entity.id)
        }
      }

      // Dọn dẹp các conversion đã vượt quá số lần retry tối đa
      repo.deleteExceededRetries()
    } catch (e: Exception) {
      // Covers the flow read and the final cleanup. If the read throws, no entity is touched and
      // cleanup is skipped.
      Timber.e(e, "Error during retryFailureConversion")
    } finally {
      retryMutex.unlock()
    }
  }

  /**
   * Queue a failed conversion for later retry
   */
  private suspend fun queueFailedConversion(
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
      conversionParts: List<ConversionPart>? = null
  ) {
    // Errors while queuing are only logged. The caller still returns its own failure result
    // unchanged.
    try {
      val repo = repository
      if (repo == null) {
        Timber.w("Failed conversion repository not available, skipping queue")
        return
      }

      // No id is passed, so the repository supplies one. Fields are stored as given, including a
      // null actionTime.
      val failedConversion =
          FailedConversionEntity(
              clickId = clickId,
              campaignId = campaignId,
              action = action,
              orderId = orderId,
              orderName = orderName,
              actionTime = actionTime,
              totalDiscount = totalDiscount,
              totalSaleAmount = totalSaleAmount,
              totalCommission = totalCommission,
              clientIp = clientIp,
              userAgent = userAgent,
              conversionParts = conversionParts,
          )

      val id = repo.insertFailedConversion(failedConversion)

      // A null or non-positive id is taken as a failed insert. It is only logged, and the caller
      // is not told.
      if (id != null && id > 0) {
        Timber.i(
            "Failed conversion queued for retry - ID: $id, action: $action, clickId: $clickId, campaignId: $campaignId")
      } else {
        Timber.w("Failed to queue conversion for retry")
      }
    } catch (e: Exception) {
      Timber.e(e, "Error queuing failed conversion")
    }
  }

  /**
   * Get the current package name
   */
  private fun getPackageName(): String {
    // Returns "unknown" only when no context is set.
    return context?.applicationContext?.packageName ?: "unknown"
  }

  /**
   * Get the current app name
   */
  private fun getAppName(): String {
    // Three outcomes: the PackageManager label, the package name when the lookup throws, or
    // "Unknown App" when no context is set.
    return context?.let { ctx ->
      try {
        val packageManager = ctx.packageManager
        // Flag 0 requests the basic ApplicationInfo with no optional data.
        val applicationInfo = packageManager.getApplicationInfo(ctx.packageName, 0)
        packageManager.getApplicationLabel(applicationInfo).toString()
      } catch (e: Exception) {
        Timber.w(e, "Failed to get app name, using package name as fallback")
        ctx.packageName
      }
    } ?: "Unknown App"
  }
}
