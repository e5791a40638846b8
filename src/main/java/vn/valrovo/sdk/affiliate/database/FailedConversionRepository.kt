/*
 * Keeps a local store of failed conversions and routes every read and write through the DAO of the
 * shared AffiliateDatabase instance. Reads return the DAO's Flows unchanged, so errors raised
 * while collecting them reach the collector. Writes are suspend functions that catch any
 * Exception, log it with Timber and return a fallback value instead of throwing. Callers learn
 * about a failure only from those fallback values or the log.
 */
package vn.valrovo.sdk.affiliate.database

import android.content.Context
import kotlinx.coroutines.flow.Flow
import timber.log.Timber

/**
 * Repository for managing failed conversion data operations.
 * Wraps the FailedConversionDao, catching and logging database errors.
 *
 * @see FailedConversionDao for underlying database operations
 */
internal class FailedConversionRepository(context: Context) {

    /**
     * Fetched once when the repository is built, so every method here uses the same DAO from the
     * database singleton.
     */
    private val conversionDao = AffiliateDatabase.getDatabase(context).conversionDao()

    /**
     * Observe the failed conversions provided by the DAO.
     *
     * @return Flow of list of failed conversions
     */
    fun observeFailedConversions(): Flow<List<FailedConversionEntity>> {
        // No try/catch here, because the Flow only runs its query when collected, so a query error
        // surfaces in the collector and not in this call.
        return conversionDao.getAllFailedConversions()
    }

    /**
     * Observe the failed conversions that can still be retried with the given max retries.
     *
     * @param maxRetries Maximum number of retry attempts allowed
     * @return Flow of list of retryable failed conversions
     */
    fun observeFailedConversionsByRetries(maxRetries: Int = 3): Flow<List<FailedConversionEntity>> {
        // The default of 3 matches the default of deleteExceededRetries, so calls that rely on
        // both defaults use the same retry limit.
        return conversionDao.getRetryableConversions(maxRetries)
    }

    /**
     * Insert a failed conversion into the database.
     * Returns the inserted conversion's ID.
     *
     * @param failedConversion The failed conversion entity to insert
     * @return The ID of the inserted conversion, or -1 if the insert failed
     */
    suspend fun insertFailedConversion(failedConversion: FailedConversionEntity): Long {
        // On failure this returns -1, so check for it before storing or using the value as a row
        // ID.
        return try {
            val id = conversionDao.insert(failedConversion)
            Timber.i("Failed conversion inserted with ID: $id")
            id ?: -1L
        } catch (e: Exception) {
            Timber.e(e, "Error inserting failed conversion")
            -1L
        }
    }

    /**
     * Update an existing failed conversion.
     *
     * @param failedConversion The failed conversion entity to update
     */
    suspend fun updateFailedConversion(failedConversion: FailedConversionEntity) {
        try {
            // The DAO finds the row to change from the entity's id field, which is also the value
            // logged on success.
            conversionDao.update(failedConversion)
            Timber.i("Failed conversion updated: ${failedConversion.id}")
        } catch (e: Exception) {
            Timber.e(e, "Error updating failed conversion")
        }
    }

    /**
     * Delete a failed conversion from the database.
     *
     * @param failedConversion The failed conversion entity to delete
     */
    suspend fun deleteFailedConversion(failedConversion: FailedConversionEntity) {
        try {
            conversionDao.delete(failedConversion)
            Timber.i("Failed conversion deleted: ${failedConversion.id}")
        } catch (e: Exception) {
            Timber.e(e, "Error deleting failed conversion")
        }
    }

    /**
     * Delete a failed conversion by its ID.
     *
     * @param id The ID of the conversion to delete
     */
    suspend fun deleteFailedConversionById(id: Long) {
        try {
            // Removes a row using only its key, without needing the full entity.
            conversionDao.deleteById(id)
            Timber.i("Failed conversion deleted by ID: $id")
        } catch (e: Exception) {
            Timber.e(e, "Error deleting failed conversion by ID")
        }
    }

    /**
     * Increment the retry count for a failed conversion.
     *
     * @param id The ID of the conversion to increment retry count
     */
    suspend fun incrementRetryCount(id: Long) {
        try {
            // The count changes in the database itself, so any observed Flow shows the new value;
            // a failure is only logged, so the caller cannot tell the count stayed the same.
            conversionDao.incrementRetryCount(id, System.currentTimeMillis())
            Timber.i("Retry count incremented for conversion: $id")
        } catch (e: Exception) {
            Timber.e(e, "Error incrementing retry count")
        }
    }

    /**
     * Get count of the failed conversions currently stored.
     *
     * @return The number of failed conversions, or 0 if the query failed
     */
    suspend fun getFailedConversionCount(): Int {
        return try {
            conversionDao.countFailedConversions() ?: 0
        } catch (e: Exception) {
            Timber.e(e, "Error getting failed conversions count")
            // This fallback of 0 looks the same as a genuinely empty table, so only the log shows
            // the difference.
            0
        }
    }

    /**
     * Delete all failed conversions that have exceeded max retries.
     *
     * @param maxRetries Maximum number of retry attempts allowed
     */
    suspend fun deleteExceededRetries(maxRetries: Int = 3) {
        try {
            // Rows removed here also drop out of any active observed Flow.
            conversionDao.deleteMaxRetryExceeded(maxRetries)
            Timber.i("Cleaned up conversions exceeding max retry count")
        } catch (e: Exception) {
            Timber.e(e, "Error cleaning up max retry exceeded conversions")
        }
    }
}
