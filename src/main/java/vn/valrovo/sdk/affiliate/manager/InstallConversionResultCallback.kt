/*
 * Declares a one-method listener through which a ConversionResult is delivered to the implementer.
 */
package vn.valrovo.sdk.affiliate.manager

import androidx.annotation.Keep

import vn.valrovo.sdk.affiliate.conversion.ConversionResult

/**
 * Result callback for conversion data
 */
@Keep
interface InstallConversionResultCallback {
    fun onResult(result: ConversionResult)
}
