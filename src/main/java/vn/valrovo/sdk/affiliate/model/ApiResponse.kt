package vn.valrovo.sdk.affiliate.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Standard API response wrapper
 */
@Keep
data class ApiResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("message")
    val message: String?,

    @SerializedName("data")
    val data: Any?
)
