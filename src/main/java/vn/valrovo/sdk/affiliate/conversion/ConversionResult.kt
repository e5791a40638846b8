/*
 * Carries the outcome of a conversion attempt, with an optional error message.
 */
package vn.valrovo.sdk.affiliate.conversion

import androidx.annotation.Keep

@Keep
data class ConversionResult(val success: Boolean, val error: String?)
