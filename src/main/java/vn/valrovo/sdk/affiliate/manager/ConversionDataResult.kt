package vn.valrovo.sdk.affiliate.manager

import androidx.annotation.Keep

/**
 * Result of a conversion data request
 */
@Keep
data class ConversionDataResult(
    val success: Boolean,
    val data: Map<String, Any>?,
    val error: String? = null
)
