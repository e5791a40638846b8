/*
 * Backs AffiliateDatabase with the concrete schema handling for the failed_conversions table. Room
 * calls createOpenDelegate when it opens the file. On a fresh database the delegate creates the
 * table and records the schema identity hash in room_master_table. After a create or migration, it
 * checks that the table on disk still matches the entity. The DAO is built lazily from this
 * database, and its type-converter needs are passed to Room through
 * getRequiredTypeConverterClasses.
 */
package vn.valrovo.sdk.affiliate.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AffiliateDatabase_Impl : AffiliateDatabase() {
  /**
   * The default synchronized lazy creates one FailedConversionDaoImpl on the first conversionDao()
   * call, and every later call reuses it, across all threads.
   */
  private val _conversionDao: Lazy<FailedConversionDao> = lazy {
    FailedConversionDaoImpl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 3 here matches the @Database version. The first hash is the same identity string
    // stored in room_master_table below.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "6e499401b21abceb5bf6d2d3bbd8f98a", "bb45a474f10e760abc80ef7af2b1e014") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The Money and List<ConversionPart> properties are stored as TEXT through converters. NOT
        // NULL appears only on columns backed by non-null Kotlin properties.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `failed_conversions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `clickId` TEXT NOT NULL, `campaignId` TEXT NOT NULL, `action` TEXT NOT NULL, `orderId` TEXT NOT NULL, `orderName` TEXT, `actionTime` INTEGER, `totalDiscount` TEXT, `totalSaleAmount` TEXT, `totalCommission` TEXT, `clientIp` TEXT, `userAgent` TEXT, `conversionParts` TEXT, `createdAt` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `lastRetryTime` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps a single identity row, even when table creation
        // runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6e499401b21abceb5bf6d2d3bbd8f98a')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the entity table is dropped; room_master_table survives and is rewritten when the
        // tables are created again.
        connection.execSQL("DROP TABLE IF EXISTS `failed_conversions`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Opening registers the database with the invalidation tracker, so observers of
        // failed_conversions are notified of writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Stale FTS sync triggers are removed before any migration runs, even though this schema
        // declares no FTS tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo by hand, reads the actual one from SQLite, and returns a
      // failing result that prints both when they differ.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsFailedConversions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are the name, type, notNull, primary-key position and default value. Only
        // id has primary-key position 1, and every other column has 0.
        _columnsFailedConversions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsFailedConversions.put("clickId", TableInfo.Column("clickId", "TEXT", true, 0, null,
            1))
        _columnsFailedConversions.put("campaignId", TableInfo.Column("campaignId", "TEXT", true, 0,
            null, 1))
        _columnsFailedConversions.put("action", TableInfo.Column("action", "TEXT", true, 0, null, 1))
        _columnsFailedConversions.put("orderId", TableInfo.Column("orderId", "TEXT", true, 0, null,
            1))
        // The notNull argument here must agree with the CREATE TABLE statement and the entity's
        // nullability. Changing one of the three without the others fails validation.
        _columnsFailedConversions.put("orderName", TableInfo.Column("orderName", "TEXT", false, 0,
            null, 1))
        _columnsFailedConversions.put("actionTime", TableInfo.Column("actionTime", "INTEGER", false,
            0, null, 1))
        _columnsFailedConversions.put("totalDiscount", TableInfo.Column("totalDiscount", "TEXT",
            false, 0, null, 1))
        _columnsFailedConversions.put("totalSaleAmount", TableInfo.Column("totalSaleAmount", "TEXT",
            false, 0, null, 1))
        _columnsFailedConversions.put("totalCommission", TableInfo.Column("totalCommission", "TEXT",
            false, 0, null, 1))
        _columnsFailedConversions.put("clientIp", TableInfo.Column("clientIp", "TEXT", false, 0,
            null, 1))
        _columnsFailedConversions.put("userAgent", TableInfo.Column("userAgent", "TEXT", false, 0,
            null, 1))
        _columnsFailedConversions.put("conversionParts", TableInfo.Column("conversionParts", "TEXT",
            false, 0, null, 1))
        _columnsFailedConversions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        _columnsFailedConversions.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true,
            0, null, 1))
        _columnsFailedConversions.put("lastRetryTime", TableInfo.Column("lastRetryTime", "INTEGER",
            false, 0, null, 1))
        // Both sets are empty, so any foreign key or index added to the real table makes the
        // comparison below fail.
        val _foreignKeysFailedConversions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFailedConversions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFailedConversions: TableInfo = TableInfo("failed_conversions",
            _columnsFailedConversions, _foreignKeysFailedConversions, _indicesFailedConversions)
        val _existingFailedConversions: TableInfo = read(connection, "failed_conversions")
        // TableInfo equality compares the columns, foreign keys and indices together.
        if (!_infoFailedConversions.equals(_existingFailedConversions)) {
          return ValidationResult(false,
              "failed_conversions(vn.valrovo.sdk.affiliate.database.FailedConversion).\n Expected:\n${_infoFailedConversions}\n Found:\n${_existingFailedConversions}")
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only failed_conversions is tracked; there are no FTS shadow tables or views to map.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "failed_conversions")
  }

  public override fun clearAllTables() {
    // The false flag means foreign-key handling is skipped while clearing, which fits a table that
    // declares no foreign keys.
    super.performClear(false, "failed_conversions")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The DAO class is the key, and its implementation reports which converter classes its queries
    // need.
    _typeConvertersMap.put(FailedConversionDao::class, FailedConversionDaoImpl.requiredConverters)
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // The set stays empty because no auto-migration specs are declared.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    // No auto-migrations are returned, so version changes rely only on what the builder
    // configures.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reads the lazy DAO, which builds it on the first call.
   */
  public override fun conversionDao(): FailedConversionDao = _conversionDao.value
}
