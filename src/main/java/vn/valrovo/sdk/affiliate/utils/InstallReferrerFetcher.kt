/*
 * Reads the install referrer that Google Play recorded for this install and turns its query string
 * into a ReferrerInfo. fetchReferrer bridges the callback-based InstallReferrerClient into a
 * suspend call: it starts a connection, and the listener resumes the coroutine once with either
 * parsed fields or an all-null result. Any failure ends up as an all-null result rather than an
 * exception: setup error codes, a disconnect, errors reading the details, or an error starting the
 * connection. parseReferrer does the query-string extraction, and isValid lets callers decide
 * whether the result carries usable attribution.
 */
package vn.valrovo.sdk.affiliate.utils

import android.content.Context
import android.net.Uri
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import timber.log.Timber

/**
 * Đọc referrer khi cài app từ Play Store.
 * 
 * LƯU Ý:
 * - Chỉ hoạt động với app cài từ Play Store (không phải APK sideload)
 *
 * Lấy thông tin từ referrer URL (query string):
 *  - click_id
 *  - campaign_id
 *  - publisherId
 *  - publisher_name
 *  - dealer_id
 *  - dealer_name
 */
internal object InstallReferrerFetcher {
    /**
     * Suspend hàm để lấy referrer khi cài app qua Play Store.
     *
     * @param context ứng dụng context
     * @return ReferrerInfo chứa clickId, campaignId, publisherId (nếu có)
     */
    suspend fun fetchReferrer(context: Context): ReferrerInfo = suspendCancellableCoroutine { cont ->
        val client = InstallReferrerClient.newBuilder(context).build()

        // Every branch resumes the continuation behind a cont.isActive check, because a second
        // resume would throw and the coroutine may already be resumed or cancelled by another
        // path.
        val listener = object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        try {
                            // Reading the details can throw, so the catch below turns that into an
                            // all-null result instead of leaving the coroutine suspended.
                            val response: ReferrerDetails = client.installReferrer
                            val referrerUrl = response.installReferrer
                            val referrerClickTime = response.referrerClickTimestampSeconds
                            val appInstallTime = response.installBeginTimestampSeconds
                            val instantExperienceLaunched = response.googlePlayInstantParam

                            Timber.i(
                                "🔍 Install Referrer retrieved successfully\n" +
                                    "Referrer URL: %s\n" +
                                    "Referrer Click Time: %d\n" +
                                    "App Install Time: %d\n" +
                                    "Instant Experience: %b",
                                referrerUrl, referrerClickTime, appInstallTime, instantExperienceLaunched
                            )

                            // Parse params từ referrer URL
                            val referrerInfo = parseReferrer(referrerUrl)
                            // The parsed result keeps rawReferrer even when no known keys were
                            // found.
                            if (cont.isActive) cont.resume(referrerInfo)
                        } catch (e: Exception) {
                            Timber.e(e, "❌ Error getting install referrer details")
                            if (cont.isActive) {
                                cont.resume(ReferrerInfo(null, null, null, null, null, null, null))
                            }
                        } finally {
                            // The client is closed in finally, so the connection ends whether
                            // reading and parsing succeeded or threw.
                            client.endConnection()
                        }
                    }
                    // Unlike the blank or unparsable URL cases, these error branches also leave
                    // rawReferrer null, since no referrer string was ever read.
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        Timber.w("⚠️ Install Referrer API not supported on this device")
                        if (cont.isActive) {
                            cont.resume(ReferrerInfo(null, null, null, null, null, null, null))
                        }
                        client.endConnection()
                    }
                    // This branch resumes with an all-null result and closes the client; no second
                    // attempt is made here.
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        Timber.w("⚠️ Install Referrer service unavailable. Retrying...")
                        if (cont.isActive) {
                            cont.resume(ReferrerInfo(null, null, null, null, null, null, null))
                        }
                        client.endConnection()
                    }
                    else -> {
                        Timber.e("❌ Install Referrer setup failed with response code: $responseCode")
                        if (cont.isActive) {
                            cont.resume(ReferrerInfo(null, null, null, null, null, null, null))
                        }
                        client.endConnection()
                    }
                }
            }

            // Like the failing setup branches, this resumes with an all-null result and closes the
            // client.
            override fun onInstallReferrerServiceDisconnected() {
                Timber.w("⚠️ Install Referrer service disconnected")
                if (cont.isActive) {
                    cont.resume(ReferrerInfo(null, null, null, null, null, null, null))
                }
                client.endConnection()
            }
        }

        // The handler is registered before startConnection, so cancelling at any point after this
        // closes the client.
        cont.invokeOnCancellation { client.endConnection() }
        
        try {
            // If startConnection itself throws, the listener will not run, so the catch must
            // resume the coroutine or it would never complete.
            client.startConnection(listener)
        } catch (error: Exception) {
            Timber.e(error, "❌ Failed to start Install Referrer connection")
            if (cont.isActive) {
                cont.resume(ReferrerInfo(null, null, null, null, null, null, null))
            }
        }
    }

    /**
     * Kiểm tra tính hợp lệ của ReferrerInfo.
     */
    fun isValid(referrer: ReferrerInfo): Boolean {
        // Both clickId and campaignId must be non-blank. For example, click_id=abc with no
        // campaign_id is invalid. Publisher and dealer fields are optional.
        return !referrer.clickId.isNullOrBlank() && !referrer.campaignId.isNullOrBlank()
    }

    /**
     * Phân tích chuỗi referrer để trích xuất các tham số.
     */
    private fun parseReferrer(referrerUrl: String?): ReferrerInfo {
        // A null or blank referrer is copied unchanged into rawReferrer, so callers can tell an
        // empty referrer from one that failed to parse.
        if (referrerUrl.isNullOrBlank()) {
            Timber.w("⚠️ Referrer URL is null or blank")
            return ReferrerInfo(null, null, null, null, null, null, referrerUrl)
        }

        try {
            Timber.d("🔍 Parsing referrer URL: $referrerUrl")
            
            // Play referrers are usually bare query strings, so a placeholder base is prepended.
            // For example, "click_id=abc&campaign_id=7" becomes a URL whose click_id is "abc" and
            // campaign_id is "7". The prefix check is case-sensitive.
            val uri = if (referrerUrl.startsWith("http")) {
                Uri.parse(referrerUrl)
            } else {
                Uri.parse("https://dummy.com?$referrerUrl")
            }
            
            // getQueryParameter decodes percent-escapes and returns the first value for a repeated
            // key. It returns null if the key is absent. The keys are matched exactly as written,
            // including "publisherId".
            val clickId = uri.getQueryParameter("click_id")
            val campaignId = uri.getQueryParameter("campaign_id")
            val publisherId = uri.getQueryParameter("publisherId")
            val publisherName = uri.getQueryParameter("publisher_name")
            val dealerId = uri.getQueryParameter("dealer_id")
            val dealerName = uri.getQueryParameter("dealer_name")
            
            // This branch only logs every available parameter for diagnosis. The same
            // all-null-fields result is still returned below.
            if (clickId == null && campaignId == null && publisherId == null && 
                publisherName == null && dealerId == null && dealerName == null) {
                Timber.w("⚠️ No affiliate parameters found in referrer URL")
                val allParams = uri.queryParameterNames.associateWith { 
                    uri.getQueryParameter(it) 
                }.filterValues { it != null }
                Timber.d("🔍 Available referrer parameters: $allParams")
            } else {
                Timber.i("✅ Parsed referrer parameters - " +
                    "ClickId: $clickId, " +
                    "CampaignId: $campaignId, " +
                    "PublisherId: $publisherId, " +
                    "PublisherName: $publisherName, " +
                    "DealerId: $dealerId, " +
                    "DealerName: $dealerName")
            }
            
            return ReferrerInfo(
                clickId = clickId,
                campaignId = campaignId,
                publisherId = publisherId,
                publisherName = publisherName,
                dealerId = dealerId,
                dealerName = dealerName,
                rawReferrer = referrerUrl
            )
        } catch (e: Exception) {
            // Any parse error gives null fields but keeps the raw string.
            Timber.e(e, "❌ Error parsing referrer URL: $referrerUrl")
            return ReferrerInfo(null, null, null, null, null, null, referrerUrl)
        }
    }
}
