/*
 * Models one line item of a conversion for Gson, pairing product details such as sku, price,
 * discount, sale amount and quantity with its commission and the basis it was calculated by; the
 * SerializedName keys, not the property names, set the JSON field names.
 */
package vn.valrovo.sdk.affiliate.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Only id, calculateById, msisdn and imsi default to null and may be omitted; every other argument
 * must be passed, even as null.
 */
@Keep
data class ConversionPart(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("sku")
    val sku: String?,
    @SerializedName("url")
    val url: String?,
    @SerializedName("price")
    val price: Double?,
    @SerializedName("discount")
    val discount: Double?,
    @SerializedName("saleAmount")
    val saleAmount: Double?,
    @SerializedName("currency")
    val currency: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("categoryName")
    val categoryName: String?,
    @SerializedName("categoryId")
    val categoryId: String?,
    @SerializedName("quantity")
    val quantity: Int?,
    @SerializedName("commission")
    val commission: MonetaryAmount?,
    @SerializedName("calculateBy")
    val calculateBy: String?,
    @SerializedName("calculateById")
    val calculateById: String? = null,
    @SerializedName("msisdn")
    val msisdn: String? = null,
    @SerializedName("imsi")
    val imsi: String? = null,
)
