package vn.valrovo.sdk.affiliate.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Represents a monetary value with currency.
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
data class MonetaryAmount(

    /** Monetary amount value */
    @SerializedName("amount")
    val amount: Double,

    /**
     * Currency code
     * ```
     * Examples:
     * VND
     * USD
     * JPY
     * ```
     */
    @SerializedName("currency")
    val currency: String
)
