/*
 * Declares the Room database that holds the failed_conversions table and hands out one shared
 * instance of it. Callers get the DAO through getDatabase(context).conversionDao(). The table's
 * JSON-backed columns are read and written through JsonTypeConverters.
 */
package vn.valrovo.sdk.affiliate.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.converter.JsonTypeConverters

@Database(
    entities = [FailedConversionEntity::class], 
    version = 3,
    exportSchema = false
)
@TypeConverters(JsonTypeConverters::class)
abstract class AffiliateDatabase : RoomDatabase() {
    abstract fun conversionDao(): FailedConversionDao
    
    companion object {
        @Volatile
        private var INSTANCE: AffiliateDatabase? = null
        
        /**
         * Returns the cached INSTANCE when it is set; otherwise it checks again under the
         * companion's lock and builds the database only if no other thread has. Building uses the
         * application context, so the database never holds on to an Activity.
         */
        fun getDatabase(context: Context): AffiliateDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AffiliateDatabase::class.java,
                    "affiliate_database"
                )
                .fallbackToDestructiveMigrationFrom(true, 1) // Recreate the database when upgrading from version 1
                .build()
                // Because INSTANCE is @Volatile, once this write happens other threads see the
                // built database and skip the lock.
                INSTANCE = instance
                instance
            }
        }
    }
}
