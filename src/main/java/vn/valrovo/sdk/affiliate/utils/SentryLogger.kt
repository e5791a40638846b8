/*
 * Sends the SDK's diagnostics to Sentry through one process-wide singleton: initialize()
 * configures the Sentry Android client once, and every other public method is a no-op (only a
 * Timber warning) until that has succeeded. Messages, exceptions and API-call summaries first
 * write tags and extras into the current Sentry scope, then emit a Sentry log entry at a chosen
 * level. logApiCall builds its tag and extra maps and hands them to logMessage. Every public
 * method catches its own exceptions and reports them to Timber, so logging never throws into the
 * caller.
 */
package vn.valrovo.sdk.affiliate.utils

import android.content.Context
import io.sentry.Breadcrumb
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.SentryLogLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.timber.SentryTimberIntegration
import timber.log.Timber
import vn.valrovo.sdk.affiliate.AffiliateBuildConfig

object SentryLogger {
    
    /**
     * Set only after SentryAndroid.init returns without throwing, and never reset, so a blank DSN
     * or a failed init leaves every later call disabled.
     */
    private var initialized = false
    
    /**
     * Must run before any other method here; a second call after success returns at once, so the
     * DSN and debug flag cannot be changed at runtime.
     */
    fun initialize(context: Context, dsn: String? = null, enableDebug: Boolean = false) {
        if (initialized) {
            Timber.w("Sentry already initialized")
            return
        }
        
        try {
            // Returning before the flag is set means a later call with a real DSN can still
            // initialize.
            if (dsn.isNullOrBlank()) {
                Timber.w("Sentry DSN is null or blank, Sentry will not be initialized")
                return
            }

            SentryAndroid.init(context) { options ->
                configureSentryOptions(dsn, enableDebug, options)
            }
            
            initialized = true
            Timber.i("Sentry initialized successfully with DSN: ${dsn.take(20)}...")
            
        } catch (e: Exception) {
            Timber.e(e, "Failed to initialize Sentry")
        }
    }
    
    /**
     * Set userId tag for Sentry
     */
    fun setUserId(userId: String) {
        // The tag is written to the current scope, so it stays on every later event until it is
        // overwritten.
        if (!initialized) {
            Timber.w("Sentry is not initialized, cannot set userId")
            return
        }
        
        try {
            Sentry.configureScope { scope ->
                setUserTag(userId, scope)
            }
            Timber.i("Sentry userId tag updated: $userId")
        } catch (e: Exception) {
            Timber.e(e, "Failed to set userId tag in Sentry")
        }
    }
    
    /**
     * A `when` maps the level onto the matching Sentry.logger() method; scope tags are written
     * first so that the entry carries them.
     */
    fun logMessage(
        message: String,
        level: SentryLevel = SentryLevel.INFO,
        tags: Map<String, String>? = null,
        extra: Map<String, Any?>? = null
    ) {
        if (!initialized) {
            Timber.w("Sentry is not initialized, cannot log message")
            return
        }
        
        // Scope changes persist, so tags and extras from one call also stay on later events unless
        // the same keys are set again.
        try {
            // Set tags and extra data
            Sentry.configureScope { scope ->
                applyTagsAndExtras(tags, extra, scope)
            }
            
            // Log the message
            when (level) {
                SentryLevel.DEBUG -> Sentry.logger().debug(message)
                SentryLevel.INFO -> Sentry.logger().info(message)
                SentryLevel.WARNING -> Sentry.logger().warn(message)
                SentryLevel.ERROR -> Sentry.logger().error(message)
                SentryLevel.FATAL -> Sentry.logger().fatal(message)
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to log message to Sentry")
        }
    }
    
    fun logException(
        error: Throwable,
        message: String? = null,
        tags: Map<String, String>? = null,
        extra: Map<String, Any?>? = null
    ) {
        if (!initialized) {
            Timber.w("Sentry is not initialized, cannot log exception")
            return
        }
        
        try {
            // Set tags and extra data
            Sentry.configureScope { scope ->
                applyScopeTagsAndExtras(tags, extra, scope)
            }
            
            // Log the exception
            val logMessage = message ?: "Exception occurred: ${error.message}"
            // With no message, the text is built from error.message; an exception with a null
            // message gives "Exception occurred: null".
            Sentry.logger().error(logMessage, error)
            
        } catch (e: Exception) {
            Timber.e(e, "Failed to log exception to Sentry")
        }
    }
    
    /**
     * Example: action "login", POST, status 500, 120 ms, success false gives "login - API Call:
     * POST <url> - Status: 500, Time: 120ms" at ERROR level.
     */
    fun logApiCall(
        url: String,
        method: String,
        statusCode: Int,
        responseTime: Long,
        success: Boolean,
        action: String,
        errorMessage: String? = null,
        tags: Map<String, String>? = null,
        extra: Map<String, Any?>? = null
    ) {
        if (!initialized) {
            Timber.w("Sentry is not initialized, cannot log API call")
            return
        }
        
        try {
            val message = "$action - API Call: $method $url - Status: $statusCode, Time: ${responseTime}ms"
            // The level depends only on `success`, not on statusCode, so a 500 reported as
            // successful is logged at INFO.
            val level = if (success) SentryLevel.INFO else SentryLevel.ERROR
            
            // Add API-specific tags
            val apiTags = mutableMapOf<String, String>().apply {
                put("api_url", url)
                put("api_method", method)
                put("api_status_code", statusCode.toString())
                put("api_response_time", responseTime.toString())
                put("api_success", success.toString())
                put("sdk", "affiliate-android-sdk")
                put("version", AffiliateBuildConfig.VERSION_NAME)
                put("source", "affiliate-sdk")
                // Caller tags are added last, so a caller key such as "sdk" replaces the default
                // value.
                tags?.let { putAll(it) }
            }
            
            // Add API-specific extra data
            val apiExtra = mutableMapOf<String, Any?>().apply {
                put("url", url)
                put("method", method)
                put("status_code", statusCode)
                put("response_time_ms", responseTime)
                put("success", success)
                put("action", action)
                errorMessage?.let { put("error_message", it) }
                // Caller extras are likewise added after the built-in ones and win on equal keys.
                extra?.let { putAll(it) }
            }
            
            // logMessage writes the default tags again and then these maps, so the caller's values
            // still end up last.
            logMessage(message, level, apiTags, apiExtra)
            
        } catch (e: Exception) {
            Timber.e(e, "Failed to log API call to Sentry")
        }
    }
    
    /**
     * Only the message, category, level and data entries are handed to Breadcrumb.fromMap;
     * category defaults to "affiliate-sdk".
     */
    fun addBreadcrumb(
        message: String,
        category: String = "affiliate-sdk",
        level: SentryLevel = SentryLevel.INFO,
        data: Map<String, String>? = null
    ) {
        if (!initialized) {
            Timber.w("Sentry is not initialized, cannot add breadcrumb")
            return
        }
        
        try {
            // A fresh SentryOptions is passed only to satisfy fromMap; it is not the configured
            // client's options.
            val breadcrumb = Breadcrumb.fromMap(
                mapOf(
                    "message" to message,
                    "category" to category,
                    "level" to level,
                    "data" to data
                ),
                SentryOptions()
            )
            Sentry.addBreadcrumb(breadcrumb)
        } catch (e: Exception) {
            Timber.e(e, "Failed to add breadcrumb to Sentry")
        }
    }
    
    /**
     * Configure Sentry options for SDK
     */
    private fun configureSentryOptions(
        dsn: String,
        enableDebug: Boolean,
        options: SentryAndroidOptions
    ) {
        // Called from inside the SentryAndroid.init callback, so these values take effect before
        // the client starts.
        options.apply {
            this.dsn = dsn
            this.isDebug = enableDebug
            // Rates of 1.0 sample every transaction and profile.
            this.tracesSampleRate = 1.0
            this.profilesSampleRate = 1.0
            // The Timber integration forwards Timber calls at INFO or above to Sentry, so Timber.i
            // and Timber.e made here after init also reach Sentry.
            this.addIntegration(SentryTimberIntegration(
                SentryLevel.INFO, // minEventLevel
                SentryLevel.INFO, // minBreadcrumbLevel  
                SentryLogLevel.INFO // minLogLevel
            ))
            // The logs switch below is what lets the Sentry.logger() calls in logMessage and
            // logException be sent.
            this.setEnabled(true)
            // Enable Sentry logs
            this.logs.isEnabled = true

            // Set global tags
            this.setTag("sdk", "affiliate-android-sdk")
            this.setTag("version", AffiliateBuildConfig.VERSION_NAME)
        }
    }
    
    /**
     * Set user tag
     */
    private fun setUserTag(userId: String, scope: IScope) {
        // Uses a tag, not the Sentry user object, so it shows up as a searchable tag.
        scope.setTag("userId", userId)
    }
    
    /**
     * Apply tags and extra data to scope (Map<String, Any?> version)
     */
    private fun applyTagsAndExtras(
        tags: Map<String, String>?,
        extra: Map<String, Any?>?,
        scope: IScope
    ) {
        // Default tags
        scope.setTag("sdk", "affiliate-android-sdk")
        // Defaults are set before the custom tags, so a caller tag with the same key overrides
        // them; extras are stored as their string form.
        scope.setTag("version", AffiliateBuildConfig.VERSION_NAME)
        scope.setTag("source", "affiliate-sdk")
        
        // Custom tags
        tags?.forEach { (key, value) ->
            scope.setTag(key, value)
        }
        
        // Extra data
        extra?.forEach { (key, value) ->
            scope.setExtra(key, value?.toString())
        }
    }
    
    /**
     * Apply tags and extra data to scope (Map<String, Any?> version)
     */
    private fun applyScopeTagsAndExtras(
        tags: Map<String, String>?,
        extra: Map<String, Any?>?,
        scope: IScope
    ) {
        // Default tags
        scope.setTag("sdk", "affiliate-android-sdk")
        // Used by logException; it writes to the scope exactly as applyTagsAndExtras does.
        scope.setTag("version", AffiliateBuildConfig.VERSION_NAME)
        scope.setTag("source", "affiliate-sdk")
        
        // Custom tags
        tags?.forEach { (key, value) ->
            scope.setTag(key, value)
        }
        
        // Extra data
        extra?.forEach { (key, value) ->
            scope.setExtra(key, value?.toString())
        }
    }
}
