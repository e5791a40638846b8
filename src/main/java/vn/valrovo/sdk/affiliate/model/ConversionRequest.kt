/*
 * Models one conversion for Gson: the click, campaign, action and order it belongs to, optional
 * order totals, client IP and user agent, and its ConversionPart items.
 */
package vn.valrovo.sdk.affiliate.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * clickId, campaignId, action and orderId are non-null with no defaults, so every construction
 * must supply them; all other fields accept null.
 */
@Keep
data class ConversionRequest(
    @SerializedName("clickId")
    val clickId: String,
    @SerializedName("campaignId")
    val campaignId: String,
    @SerializedName("action")
    val action: String,
    @SerializedName("orderId")
    val orderId: String,
    @SerializedName("orderName")
    val orderName: String?,
    @SerializedName("actionTime")
    val actionTime: Long?,
    @SerializedName("totalDiscount")
    val totalDiscount: Money?,
    @SerializedName("totalSaleAmount")
    val totalSaleAmount: Money?,
    @SerializedName("totalCommission")
    val totalCommission: Money?,
    @SerializedName("clientIp")
    val clientIp: String?,
    @SerializedName("userAgent")
    val userAgent: String?,
    @SerializedName("conversionParts")
    val conversionParts: List<ConversionPart>?
)
