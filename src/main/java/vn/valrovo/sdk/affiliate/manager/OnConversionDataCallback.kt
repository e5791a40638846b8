/*
 * Single-method listener receiving a ConversionDataResult: success flag, optional data map, error.
 */
package vn.valrovo.sdk.affiliate.manager

import androidx.annotation.Keep

/**
 * Callback for conversion data retrieval
 */
@Keep
interface OnConversionDataCallback {
    fun onResult(result: ConversionDataResult)
}
