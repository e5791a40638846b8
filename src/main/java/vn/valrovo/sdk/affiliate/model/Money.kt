package vn.valrovo.sdk.affiliate.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Represents a monetary amount.
 *
 * Example:
 * ```json
 * {
 *   "amount": 1500,
 *   "currency": "VND"
 * }
 * ```
 */
@Keep
data class Money(

    /** Monetary amount value */
    @SerializedName("amount")
    val amount: Double,

    /** Currency code (e.g. VND, USD, JPY) */
    @SerializedName("currency")
    val currency: String
)
