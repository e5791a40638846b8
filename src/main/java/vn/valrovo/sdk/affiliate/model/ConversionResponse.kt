package vn.valrovo.sdk.affiliate.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Represents the response returned by the API
 * for a conversion.
 *
 * Example success response:
 * ```json
 * {
 *   "responseCode": "0000",
 *   "responseMessage": "Success",
 *   "responseData": {...}
 * }
 * ```
 *
 * @property success Returns true when responseCode is "0000"
 */
@Keep
data class ConversionResponse(
    @SerializedName("responseCode")
    val responseCode: String,
    @SerializedName("responseMessage")
    val responseMessage: String?,
    @SerializedName("responseData")
    val responseData: ConversionData?
) {
    /**
     * Returns true if the request succeeded
     */
    val success: Boolean get() = responseCode == "0000"

    /**
     * Returns the response message
     */
    val message: String? get() = responseMessage
}
