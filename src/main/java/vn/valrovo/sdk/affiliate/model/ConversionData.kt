package vn.valrovo.sdk.affiliate.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Model chứa dữ liệu conversion từ API response
 */
@Keep
data class ConversionData(
    @SerializedName("conversionId")
    val conversionId: String?,

    @SerializedName("clickId")
    val clickId: String?,

    @SerializedName("campaignId")
    val campaignId: Int?,

    @SerializedName("orderId")
    val orderId: String?,

    @SerializedName("action")
    val action: String?,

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
    val conversionParts: List<ConversionPart>?,

    @SerializedName("status")
    val status: String?,

    @SerializedName("reason")
    val reason: String?,

    @SerializedName("createTime")
    val createTime: String?,

    @SerializedName("updateTime")
    val updateTime: String?
)
