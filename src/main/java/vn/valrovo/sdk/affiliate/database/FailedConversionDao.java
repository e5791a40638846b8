/*
 * Stores conversions that failed to send in the Room table failed_conversions and runs their retry
 * cycle. Rows are inserted, updated, deleted, counted, and read oldest first as observable Flows;
 * the methods taking a Continuation are suspend-style and deliver their result through it. Retry
 * tracking works as a set: incrementRetryCount bumps a row's retryCount and stamps lastRetryTime,
 * getRetryableConversions returns only rows below a limit, and deleteMaxRetryExceeded removes rows
 * at or above that limit. The static bridges fill in the default limit of 3 and the default retry
 * time before passing the call to the instance method.
 */
package vn.valrovo.sdk.affiliate.database;

import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FailedConversionDao {

    // Default-argument bridge: maxRetries defaults to 3 when bit 0 of the mask is set.
    static Flow getRetryableConversions$default(FailedConversionDao dao, int maxRetries, int mask, Object marker) {
        // Only a null marker is accepted; any other value makes the bridge throw instead of
        // passing the call on.
        if (marker == null) {
            if ((mask & 1) != 0) {
                maxRetries = 3;
            }
            return dao.getRetryableConversions(maxRetries);
        }
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getRetryableConversions");
    }

    // Default-argument bridge: retryTime defaults to the current time when bit 1 of the mask is set.
    static Object incrementRetryCount$default(FailedConversionDao dao, long id, long retryTime, Continuation continuation, int mask, Object marker) {
        if (marker == null) {
            // Bit 1 (value 2) is the retryTime flag, so a mask of 2 or 3 stamps the time of the
            // call, while a mask of 0 keeps the caller's value.
            if ((mask & 2) != 0) {
                retryTime = System.currentTimeMillis();
            }
            return dao.incrementRetryCount(id, retryTime, continuation);
        }
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: incrementRetryCount");
    }

    // Default-argument bridge: maxRetries defaults to 3 when bit 0 of the mask is set.
    static Object deleteMaxRetryExceeded$default(FailedConversionDao dao, int maxRetries, Continuation continuation, int mask, Object marker) {
        if (marker == null) {
            if ((mask & 1) != 0) {
                maxRetries = 3;
            }
            return dao.deleteMaxRetryExceeded(maxRetries, continuation);
        }
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteMaxRetryExceeded");
    }

    /**
     * Returns the new row's id as a Long through the continuation.
     */
    @Insert
    @Nullable
    Object insert(@NotNull FailedConversionEntity failedConversion, @NotNull Continuation<? super Long> continuation);

    @Update
    @Nullable
    Object update(@NotNull FailedConversionEntity failedConversion, @NotNull Continuation<? super Unit> continuation);

    @Delete
    @Nullable
    Object delete(@NotNull FailedConversionEntity failedConversion, @NotNull Continuation<? super Unit> continuation);

    @Query("DELETE FROM failed_conversions WHERE id = :id")
    @Nullable
    Object deleteById(long id, @NotNull Continuation<? super Unit> continuation);

    @Query("SELECT * FROM failed_conversions ORDER BY createdAt ASC")
    @NotNull
    Flow<List<FailedConversionEntity>> getAllFailedConversions();

    /**
     * With maxRetries 3, rows with retryCount 0, 1 or 2 are returned, and the Flow emits again
     * whenever the table changes.
     */
    @Query("SELECT * FROM failed_conversions WHERE retryCount < :maxRetries ORDER BY createdAt ASC")
    @NotNull
    Flow<List<FailedConversionEntity>> getRetryableConversions(int maxRetries);

    @Query("UPDATE failed_conversions SET retryCount = retryCount + 1, lastRetryTime = :retryTime WHERE id = :id")
    @Nullable
    Object incrementRetryCount(long id, long retryTime, @NotNull Continuation<? super Unit> continuation);

    @Query("SELECT COUNT(*) FROM failed_conversions")
    @Nullable
    Object countFailedConversions(@NotNull Continuation<? super Integer> continuation);

    /**
     * Uses >= so that, for the same limit, it removes exactly the rows that
     * getRetryableConversions leaves out.
     */
    @Query("DELETE FROM failed_conversions WHERE retryCount >= :maxRetries")
    @Nullable
    Object deleteMaxRetryExceeded(int maxRetries, @NotNull Continuation<? super Unit> continuation);
}
