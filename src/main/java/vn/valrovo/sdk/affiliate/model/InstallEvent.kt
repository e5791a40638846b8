package vn.valrovo.sdk.affiliate.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Represents an app install event.
 *
 * This event contains attribution information collected from AppsFlyer.
 *
 * Example payload:
 * ```json
 * {
 *   "appsflyer_id": "1739170123456-1234567890",
 *   "media_source": "facebook_ads",
 *   "campaign": "summer_sale",
 *   "install_time": 1739170200000,
 *   "af_sub1": "abc123"
 * }
 * ```
 */
@Keep
data class InstallEvent(
    /** AppsFlyer device ID */
    @SerializedName("appsflyer_id")
    val appsflyerId: String,

    /** Timestamp when install happened */
    @SerializedName("install_time")
    val installTime: Long,

    /**
     * Media source/channel name
     * ```
     * Example:
     * facebook_ads
     * google_ads
     * organic
     * ```
     */
    @SerializedName("media_source")
    val mediaSource: String?,

    /**
     * Campaign name
     */
    @SerializedName("campaign")
    val campaign: String?,

    /** Parameter af_sub1 */
    @SerializedName("af_sub1")
    val afSub1: String?,

    /** Parameter af_sub2 */
    @SerializedName("af_sub2")
    val afSub2: String?,

    /** Parameter af_sub3 */
    @SerializedName("af_sub3")
    val afSub3: String?,

    /** Parameter af_sub4 */
    @SerializedName("af_sub4")
    val afSub4: String?,

    /** Parameter af_sub5 */
    @SerializedName("af_sub5")
    val afSub5: String?
)
