/*
 * Stores affiliate attribution and user state in one private SharedPreferences file: click and
 * campaign identifiers, raw conversion JSON, the AppsFlyer id, install and report timestamps,
 * campaign and af_sub parameters, and the user id. Every method opens the file through getPrefs,
 * so all of them share the same keys. Writes go through the core-ktx edit block, which applies the
 * changes to memory at once and writes them to disk in the background. Readers return null, or 0
 * for timestamps, when a key is absent.
 */
package vn.valrovo.sdk.affiliate.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Utility class for storing/retrieving affiliate data to/from SharedPreferences
 */
object AffiliatePrefs {
    /**
     * Renaming this file name orphans all data saved under the old name.
     */
    private const val PREFS_NAME = "affiliate_sdk_prefs"

    private const val KEY_CLICK_ID = "click_id"
    private const val KEY_CAMPAIGN_ID = "campaign_id"
    private const val KEY_PUBLISHER_ID = "publisherId"
    private const val KEY_CONVERSION_DATA = "conversion_data"
    private const val KEY_APPSFLYER_ID = "appsflyer_id"
    private const val KEY_INSTALL_TIME = "install_time"
    private const val KEY_CAMPAIGN = "campaign"
    private const val KEY_MEDIA_SOURCE = "media_source"
    private const val KEY_AF_SUB1 = "af_sub1"
    private const val KEY_AF_SUB2 = "af_sub2"
    private const val KEY_AF_SUB3 = "af_sub3"
    private const val KEY_AF_SUB4 = "af_sub4"
    private const val KEY_AF_SUB5 = "af_sub5"
    private const val KEY_LAST_INSTALL_REPORT_TIME = "last_install_report_time"
    private const val KEY_USER_ID = "user_id"


    /**
     * Opened again on every call; Android caches the instance per name, so no field is needed.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * publisherId defaults to "", so a call that omits it overwrites any stored publisher id with
     * an empty string.
     */
    fun saveClickAttribution(context: Context, clickId: String, campaignId: String,publisherId:String="", data: String?) {
        getPrefs(context).edit {
            putString(KEY_CLICK_ID, clickId)
            putString(KEY_CAMPAIGN_ID, campaignId)
            // Passing null to putString removes the key, so a null `data` erases the previously
            // stored conversion JSON.
            putString(KEY_CONVERSION_DATA, data)
            putString(KEY_PUBLISHER_ID, publisherId)
        }
    }
    fun getClickId(context: Context): String? = getPrefs(context).getString(KEY_CLICK_ID, null)

    fun getPublisherId(context: Context): String? = getPrefs(context).getString(KEY_PUBLISHER_ID, null)

    fun getCampaignId(context: Context): String? = getPrefs(context).getString(KEY_CAMPAIGN_ID, null)

    /**
     * Blank or missing JSON gives null, and so does JSON that Gson cannot parse, so callers cannot
     * tell those cases apart.
     */
    fun getConversionData(context: Context): Map<String, Any>? {
        val json = getPrefs(context).getString(KEY_CONVERSION_DATA, null)
        if (json.isNullOrBlank()) return null
        return try {
            // Into a Map<String, Any>, Gson turns JSON numbers into Double, so a stored 5 comes
            // back as 5.0.
            Gson().fromJson(json, object : TypeToken<Map<String, Any>>() {}.type)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Removes only the click and campaign ids; conversion data and publisher id stay stored.
     */
    fun clearClickData(context: Context) {
        getPrefs(context).edit {
            remove(KEY_CLICK_ID)
            remove(KEY_CAMPAIGN_ID)
        }
    }
    
    /**
     * Save Appsflyer ID to SharedPreferences
     */
    fun saveAppsflyerId(context: Context, appsflyerId: String) {
        getPrefs(context).edit {
            putString(KEY_APPSFLYER_ID, appsflyerId)
        }
    }

    /**
     * Get Appsflyer ID from SharedPreferences
     */
    fun getAppsflyerId(context: Context): String? = getPrefs(context).getString(KEY_APPSFLYER_ID, null)

    /**
     * Save install time to SharedPreferences
     */
    fun saveInstallTime(context: Context, installTime: Long) {
        // Stored as a Long; a caller that never saves one reads back 0 from getInstallTime.
        getPrefs(context).edit {
            putLong(KEY_INSTALL_TIME, installTime)
        }
    }

    /**
     * Get install time from SharedPreferences
     * @return installTime timestamp, or 0 if not found
     */
    fun getInstallTime(context: Context): Long = getPrefs(context).getLong(KEY_INSTALL_TIME, 0L)

    /**
     * Save campaign parameters
     */
    fun saveCampaignParams(
        context: Context,
        campaign: String?,
        mediaSource: String?,
        afSub1: String?,
        afSub2: String?,
        afSub3: String?,
        afSub4: String?,
        afSub5: String?
    ) {
        // Each null argument removes its key, so this call replaces the whole parameter set rather
        // than merging with it.
        getPrefs(context).edit {
            putString(KEY_CAMPAIGN, campaign)
            putString(KEY_MEDIA_SOURCE, mediaSource)
            putString(KEY_AF_SUB1, afSub1)
            putString(KEY_AF_SUB2, afSub2)
            putString(KEY_AF_SUB3, afSub3)
            putString(KEY_AF_SUB4, afSub4)
            putString(KEY_AF_SUB5, afSub5)
        }
    }

    /**
     * Get campaign parameters
     */
    fun getCampaign(context: Context): String? = getPrefs(context).getString(KEY_CAMPAIGN, null)
    /**
     * Each getter returns null when its parameter was never saved or was saved as null.
     */
    fun getMediaSource(context: Context): String? = getPrefs(context).getString(KEY_MEDIA_SOURCE, null)
    fun getAfSub1(context: Context): String? = getPrefs(context).getString(KEY_AF_SUB1, null)
    fun getAfSub2(context: Context): String? = getPrefs(context).getString(KEY_AF_SUB2, null)
    fun getAfSub3(context: Context): String? = getPrefs(context).getString(KEY_AF_SUB3, null)
    fun getAfSub4(context: Context): String? = getPrefs(context).getString(KEY_AF_SUB4, null)
    fun getAfSub5(context: Context): String? = getPrefs(context).getString(KEY_AF_SUB5, null)

    /**
     * Save last install report time
     */
    fun saveLastInstallReportTime(context: Context, timestamp: Long) {
        getPrefs(context).edit {
            putLong(KEY_LAST_INSTALL_REPORT_TIME, timestamp)
        }
    }

    /**
     * Get last install report time
     * @return timestamp, or 0 if not found
     */
    fun getLastInstallReportTime(context: Context): Long {
        // A result of 0 means no report has been saved yet, so callers comparing against the
        // current time see a very large gap.
        return getPrefs(context).getLong(KEY_LAST_INSTALL_REPORT_TIME, 0L)
    }

    /**
     * Save user_id to SharedPreferences
     */
    fun saveUserId(context: Context, userId: String) {
        // Kept separately from the Sentry userId tag, which SentryLogger.setUserId sets.
        getPrefs(context).edit {
            putString(KEY_USER_ID, userId)
        }
    }

    /**
     * Get user_id from SharedPreferences
     * @return user_id or null if not found
     */
    fun getUserId(context: Context): String? = getPrefs(context).getString(KEY_USER_ID, null)

    /**
     * Clear user_id from SharedPreferences
     */
    fun clearUserId(context: Context) {
        // Removes only the user id; attribution data is left in place.
        getPrefs(context).edit {
            remove(KEY_USER_ID)
        }
    }

    /**
     * Clear all stored data
     */
    fun clearAll(context: Context) {
        getPrefs(context).edit {
            // Empties the whole file, including click data, timestamps and user id.
            clear()
        }
    }
}
