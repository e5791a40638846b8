/*
 * Sends conversion requests to the app owner's backend: each request is posted as JSON to
 * <baseUrl>/conversions with the bearer token, the device's user agent, Android ID, the app's
 * package name and the current user id as headers. A request succeeds only when the backend
 * answers with a ConversionResponse whose responseCode is "0000"; any other answer, HTTP status or
 * I/O error becomes a failed Result.
 */
package vn.valrovo.sdk.affiliate.network

import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.valrovo.sdk.affiliate.model.ConversionRequest
import vn.valrovo.sdk.affiliate.model.ConversionResponse

class ConversionClient(
    private val baseUrl: String,
    private val token: String,
    private val userAgent: String?,
    private val androidId: String?,
    private val bundleId: String
) {
    private val gson = Gson()

    /**
     * Sent with every later request; null leaves the header out.
     */
    @Volatile
    private var userId: String? = null

    fun setUserId(userId: String?) {
        this.userId = userId
    }

    suspend fun createConversion(request: ConversionRequest): Result<ConversionResponse> =
        withContext(Dispatchers.IO) {
            try {
                val connection = URL(baseUrl.trimEnd('/') + "/conversions").openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.connectTimeout = TIMEOUT_MS
                    connection.readTimeout = TIMEOUT_MS
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.setRequestProperty("Authorization", "Bearer $token")
                    userAgent?.let { connection.setRequestProperty("User-Agent", it) }
                    androidId?.let { connection.setRequestProperty("X-Android-Id", it) }
                    connection.setRequestProperty("X-Bundle-Id", bundleId)
                    userId?.let { connection.setRequestProperty("X-User-Id", it) }
                    connection.outputStream.use { it.write(gson.toJson(request).toByteArray(Charsets.UTF_8)) }

                    val status = connection.responseCode
                    val stream = if (status < 400) connection.inputStream else connection.errorStream
                    val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    val response = try {
                        gson.fromJson(body, ConversionResponse::class.java)
                    } catch (e: RuntimeException) {
                        null
                    }
                    if (response?.success == true) {
                        Result.success(response)
                    } else {
                        Result.failure(IOException(response?.responseMessage ?: "HTTP $status"))
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                Result.failure(e)
            }
        }

    private companion object {
        const val TIMEOUT_MS = 15_000
    }
}
