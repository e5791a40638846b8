/*
 * Stores failed conversion records in the `failed_conversions` SQLite table through Room, and
 * reads them back so they can be retried. The constructor builds three adapters once: insert and
 * update adapters that bind all sixteen columns in the same fixed order, and a delete adapter that
 * binds only the id. Money amounts and the list of conversion parts are written as JSON text
 * through one shared JsonTypeConverters instance, and the reading code parses them back with the
 * same instance. The two query methods return Flows that run their SELECT again whenever the table
 * changes. Counting, deleting by id, raising the retry count and removing rows that have used up
 * their retries are one-shot suspending calls.
 */
package vn.valrovo.sdk.affiliate.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.converter.JsonTypeConverters
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass
import vn.valrovo.sdk.affiliate.model.ConversionPart
import vn.valrovo.sdk.affiliate.model.Money

/**
 * Turns off unchecked-cast and redundant-nullable warnings for the whole class; runtime behaviour
 * does not depend on this.
 */
@Suppress("UNCHECKED_CAST", "REDUNDANT_NULLABLE")
public class FailedConversionDaoImpl(
  __db: RoomDatabase,
) : FailedConversionDao {
  /**
   * Every call runs against this database. performSuspending and createFlow both take it to get a
   * connection, and createFlow also uses it to watch the table for changes.
   */
  private val __db: RoomDatabase

  /**
   * Shared by the insert binder, the update binder and both query readers, so writes and reads use
   * the same JSON mapping for Money and conversion parts.
   */
  private val __converters: JsonTypeConverters = JsonTypeConverters()

  /**
   * Built in init. It turns one entity into an INSERT OR ABORT and returns the rowid of the new
   * row.
   */
  private val __insertAdapterOfFailedConversionEntity: EntityInsertAdapter<FailedConversionEntity>

  /**
   * Deletes one row, matched only by its primary key.
   */
  private val __deleteAdapterOfFailedConversionEntity: EntityDeleteOrUpdateAdapter<FailedConversionEntity>

  /**
   * Rewrites every column of one row, matched by its primary key.
   */
  private val __updateAdapterOfFailedConversionEntity: EntityDeleteOrUpdateAdapter<FailedConversionEntity>
  /**
   * Assigns the database first and then the adapters. An adapter only holds SQL text and binding
   * logic, so constructing this class touches no database.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfFailedConversionEntity = object : EntityInsertAdapter<FailedConversionEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL, which leaves the key for SQLite to choose.
      // For example, an entity with id 0 gets the next rowid, while id 42 is inserted as 42. OR
      // ABORT means a constraint clash, such as an existing 42, undoes the statement and throws.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `failed_conversions` (`id`,`clickId`,`campaignId`,`action`,`orderId`,`orderName`,`actionTime`,`totalDiscount`,`totalSaleAmount`,`totalCommission`,`clientIp`,`userAgent`,`conversionParts`,`createdAt`,`retryCount`,`lastRetryTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder positions must follow the column list in createQuery exactly. If one side is
      // reordered without the other, values land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: FailedConversionEntity) {
        // The id and the four required text fields are bound with no null check, because bindText
        // and bindLong take non-null values.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.clickId)
        statement.bindText(3, entity.campaignId)
        statement.bindText(4, entity.action)
        statement.bindText(5, entity.orderId)
        // Each nullable column follows the same pattern: a missing value is bound as SQL NULL, and
        // the query readers turn NULL back into Kotlin null.
        val _tmpOrderName: String? = entity.orderName
        if (_tmpOrderName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpOrderName)
        }
        val _tmpActionTime: Long? = entity.actionTime
        if (_tmpActionTime == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpActionTime)
        }
        // Money is converted to JSON text before binding. A null result from moneyToJson is stored
        // as NULL, and jsonToMoney later parses this same column back.
        val _tmp: String? = __converters.moneyToJson(entity.totalDiscount)
        if (_tmp == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp)
        }
        val _tmp_1: String? = __converters.moneyToJson(entity.totalSaleAmount)
        if (_tmp_1 == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmp_1)
        }
        val _tmp_2: String? = __converters.moneyToJson(entity.totalCommission)
        if (_tmp_2 == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmp_2)
        }
        val _tmpClientIp: String? = entity.clientIp
        if (_tmpClientIp == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpClientIp)
        }
        val _tmpUserAgent: String? = entity.userAgent
        if (_tmpUserAgent == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpUserAgent)
        }
        // The whole list of conversion parts is kept as a single JSON text column, not as separate
        // rows.
        val _tmp_3: String? = __converters.conversionPartsToJson(entity.conversionParts)
        if (_tmp_3 == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmp_3)
        }
        // createdAt is always written. Both Flow queries sort on it, oldest first.
        statement.bindLong(14, entity.createdAt)
        // retryCount is an Int widened to Long for binding. The readers narrow it back with
        // toInt().
        statement.bindLong(15, entity.retryCount.toLong())
        val _tmpLastRetryTime: Long? = entity.lastRetryTime
        if (_tmpLastRetryTime == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpLastRetryTime)
        }
      }
    }
    // Only the id is bound, so the other fields of the given entity play no part. An entity whose
    // other data is stale still deletes the right row.
    this.__deleteAdapterOfFailedConversionEntity = object : EntityDeleteOrUpdateAdapter<FailedConversionEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `failed_conversions` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FailedConversionEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    // Binds the same sixteen columns as the insert, then binds the id again for the WHERE clause.
    // For example, an entity with id 7 runs SET id = 7 … WHERE id = 7, so the key stays the same.
    // OR ABORT turns a constraint clash into an exception.
    this.__updateAdapterOfFailedConversionEntity = object : EntityDeleteOrUpdateAdapter<FailedConversionEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `failed_conversions` SET `id` = ?,`clickId` = ?,`campaignId` = ?,`action` = ?,`orderId` = ?,`orderName` = ?,`actionTime` = ?,`totalDiscount` = ?,`totalSaleAmount` = ?,`totalCommission` = ?,`clientIp` = ?,`userAgent` = ?,`conversionParts` = ?,`createdAt` = ?,`retryCount` = ?,`lastRetryTime` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FailedConversionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.clickId)
        statement.bindText(3, entity.campaignId)
        statement.bindText(4, entity.action)
        statement.bindText(5, entity.orderId)
        val _tmpOrderName: String? = entity.orderName
        if (_tmpOrderName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpOrderName)
        }
        val _tmpActionTime: Long? = entity.actionTime
        if (_tmpActionTime == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpActionTime)
        }
        val _tmp: String? = __converters.moneyToJson(entity.totalDiscount)
        if (_tmp == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp)
        }
        val _tmp_1: String? = __converters.moneyToJson(entity.totalSaleAmount)
        if (_tmp_1 == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmp_1)
        }
        val _tmp_2: String? = __converters.moneyToJson(entity.totalCommission)
        if (_tmp_2 == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmp_2)
        }
        val _tmpClientIp: String? = entity.clientIp
        if (_tmpClientIp == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpClientIp)
        }
        val _tmpUserAgent: String? = entity.userAgent
        if (_tmpUserAgent == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpUserAgent)
        }
        val _tmp_3: String? = __converters.conversionPartsToJson(entity.conversionParts)
        if (_tmp_3 == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmp_3)
        }
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.retryCount.toLong())
        val _tmpLastRetryTime: Long? = entity.lastRetryTime
        if (_tmpLastRetryTime == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpLastRetryTime)
        }
        // The seventeenth placeholder is the WHERE id. It must stay last to match the SQL text.
        statement.bindLong(17, entity.id)
      }
    }
  }

  /**
   * Runs in a write transaction (read-only false, in transaction true). It returns the rowid of
   * the inserted row, which is the key SQLite chose when the entity's id was 0.
   */
  public override suspend fun insert(failedConversion: FailedConversionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfFailedConversionEntity.insertAndReturnId(_connection, failedConversion)
    _result
  }

  /**
   * Runs in a write transaction. The count of affected rows is thrown away, so deleting an entity
   * with no matching row changes nothing and raises nothing.
   */
  public override suspend fun delete(failedConversion: FailedConversionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfFailedConversionEntity.handle(_connection, failedConversion)
    Unit
  }

  /**
   * Runs in a write transaction. An entity whose id matches no row leaves the table as it is, and
   * the count of affected rows is thrown away.
   */
  public override suspend fun update(failedConversion: FailedConversionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfFailedConversionEntity.handle(_connection, failedConversion)
    Unit
  }

  /**
   * This query has no WHERE clause. It emits every row, whatever its retryCount, ordered by
   * createdAt ascending.
   */
  public override fun getAllFailedConversions(): Flow<List<FailedConversionEntity>> {
    val _sql: String = "SELECT * FROM failed_conversions ORDER BY createdAt ASC"
    // createFlow watches the `failed_conversions` table and runs the block again after any write
    // to it, so each insert, update or delete through this class leads to a fresh list.
    return createFlow(__db, false, arrayOf("failed_conversions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run, and a missing column throws. So the
        // column order produced by SELECT * does not matter.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClickId: Int = getColumnIndexOrThrow(_stmt, "clickId")
        val _columnIndexOfCampaignId: Int = getColumnIndexOrThrow(_stmt, "campaignId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
        val _columnIndexOfOrderName: Int = getColumnIndexOrThrow(_stmt, "orderName")
        val _columnIndexOfActionTime: Int = getColumnIndexOrThrow(_stmt, "actionTime")
        val _columnIndexOfTotalDiscount: Int = getColumnIndexOrThrow(_stmt, "totalDiscount")
        val _columnIndexOfTotalSaleAmount: Int = getColumnIndexOrThrow(_stmt, "totalSaleAmount")
        val _columnIndexOfTotalCommission: Int = getColumnIndexOrThrow(_stmt, "totalCommission")
        val _columnIndexOfClientIp: Int = getColumnIndexOrThrow(_stmt, "clientIp")
        val _columnIndexOfUserAgent: Int = getColumnIndexOrThrow(_stmt, "userAgent")
        val _columnIndexOfConversionParts: Int = getColumnIndexOrThrow(_stmt, "conversionParts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfLastRetryTime: Int = getColumnIndexOrThrow(_stmt, "lastRetryTime")
        // A table with no rows gives an empty list, never null.
        val _result: MutableList<FailedConversionEntity> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: FailedConversionEntity
          val _tmpId: Long
          // The id and the four required text columns are read with no null check, to match the
          // non-null binds on the write side.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClickId: String
          _tmpClickId = _stmt.getText(_columnIndexOfClickId)
          val _tmpCampaignId: String
          _tmpCampaignId = _stmt.getText(_columnIndexOfCampaignId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpOrderId: String
          _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          val _tmpOrderName: String?
          if (_stmt.isNull(_columnIndexOfOrderName)) {
            _tmpOrderName = null
          } else {
            _tmpOrderName = _stmt.getText(_columnIndexOfOrderName)
          }
          val _tmpActionTime: Long?
          if (_stmt.isNull(_columnIndexOfActionTime)) {
            _tmpActionTime = null
          } else {
            _tmpActionTime = _stmt.getLong(_columnIndexOfActionTime)
          }
          val _tmpTotalDiscount: String?
          if (_stmt.isNull(_columnIndexOfTotalDiscount)) {
            _tmpTotalDiscount = null
          } else {
            _tmpTotalDiscount = _stmt.getText(_columnIndexOfTotalDiscount)
          }
          // jsonToMoney also receives null for a NULL column. How null is handled is decided
          // inside the converter.
          val _tmp: Money?
          _tmp = __converters.jsonToMoney(_tmpTotalDiscount)
          val _tmpTotalSaleAmount: String?
          if (_stmt.isNull(_columnIndexOfTotalSaleAmount)) {
            _tmpTotalSaleAmount = null
          } else {
            _tmpTotalSaleAmount = _stmt.getText(_columnIndexOfTotalSaleAmount)
          }
          val _tmp_1: Money?
          _tmp_1 = __converters.jsonToMoney(_tmpTotalSaleAmount)
          val _tmpTotalCommission: String?
          if (_stmt.isNull(_columnIndexOfTotalCommission)) {
            _tmpTotalCommission = null
          } else {
            _tmpTotalCommission = _stmt.getText(_columnIndexOfTotalCommission)
          }
          val _tmp_2: Money?
          _tmp_2 = __converters.jsonToMoney(_tmpTotalCommission)
          val _tmpClientIp: String?
          if (_stmt.isNull(_columnIndexOfClientIp)) {
            _tmpClientIp = null
          } else {
            _tmpClientIp = _stmt.getText(_columnIndexOfClientIp)
          }
          val _tmpUserAgent: String?
          if (_stmt.isNull(_columnIndexOfUserAgent)) {
            _tmpUserAgent = null
          } else {
            _tmpUserAgent = _stmt.getText(_columnIndexOfUserAgent)
          }
          val _tmpConversionParts: String?
          if (_stmt.isNull(_columnIndexOfConversionParts)) {
            _tmpConversionParts = null
          } else {
            _tmpConversionParts = _stmt.getText(_columnIndexOfConversionParts)
          }
          val _tmp_3: List<ConversionPart>?
          _tmp_3 = __converters.jsonToConversionParts(_tmpConversionParts)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRetryCount: Int
          // SQLite returns integers as Long, so the retry count is narrowed to Int to fit the
          // entity.
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpLastRetryTime: Long?
          if (_stmt.isNull(_columnIndexOfLastRetryTime)) {
            _tmpLastRetryTime = null
          } else {
            _tmpLastRetryTime = _stmt.getLong(_columnIndexOfLastRetryTime)
          }
          _item = FailedConversionEntity(
            id = _tmpId,
            clickId = _tmpClickId,
            campaignId = _tmpCampaignId,
            action = _tmpAction,
            orderId = _tmpOrderId,
            orderName = _tmpOrderName,
            actionTime = _tmpActionTime,
            totalDiscount = _tmp,
            totalSaleAmount = _tmp_1,
            totalCommission = _tmp_2,
            clientIp = _tmpClientIp,
            userAgent = _tmpUserAgent,
            conversionParts = _tmp_3,
            createdAt = _tmpCreatedAt,
            retryCount = _tmpRetryCount,
            lastRetryTime = _tmpLastRetryTime,
          )
          _result.add(_item)
        }
        // The finished list is the result of the block, and the Flow emits it.
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a converter throws
        // partway through a row.
        _stmt.close()
      }
    }
  }

  /**
   * Keeps only rows with retryCount strictly below maxRetries. With maxRetries 3, rows at 0, 1 and
   * 2 are emitted and a row at 3 is not. deleteMaxRetryExceeded with the same argument removes
   * exactly the rows this leaves out.
   */
  public override fun getRetryableConversions(maxRetries: Int): Flow<List<FailedConversionEntity>> {
    val _sql: String = "SELECT * FROM failed_conversions WHERE retryCount < ? ORDER BY createdAt ASC"
    return createFlow(__db, false, arrayOf("failed_conversions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The limit is bound to parameter 1 before the first step. Parameter indexes start at 1,
        // not 0.
        _stmt.bindLong(_argIndex, maxRetries.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClickId: Int = getColumnIndexOrThrow(_stmt, "clickId")
        val _columnIndexOfCampaignId: Int = getColumnIndexOrThrow(_stmt, "campaignId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
        val _columnIndexOfOrderName: Int = getColumnIndexOrThrow(_stmt, "orderName")
        val _columnIndexOfActionTime: Int = getColumnIndexOrThrow(_stmt, "actionTime")
        val _columnIndexOfTotalDiscount: Int = getColumnIndexOrThrow(_stmt, "totalDiscount")
        val _columnIndexOfTotalSaleAmount: Int = getColumnIndexOrThrow(_stmt, "totalSaleAmount")
        val _columnIndexOfTotalCommission: Int = getColumnIndexOrThrow(_stmt, "totalCommission")
        val _columnIndexOfClientIp: Int = getColumnIndexOrThrow(_stmt, "clientIp")
        val _columnIndexOfUserAgent: Int = getColumnIndexOrThrow(_stmt, "userAgent")
        val _columnIndexOfConversionParts: Int = getColumnIndexOrThrow(_stmt, "conversionParts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfLastRetryTime: Int = getColumnIndexOrThrow(_stmt, "lastRetryTime")
        val _result: MutableList<FailedConversionEntity> = mutableListOf()
        // Row mapping is the same as in the unfiltered query, column for column.
        while (_stmt.step()) {
          val _item: FailedConversionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpClickId: String
          _tmpClickId = _stmt.getText(_columnIndexOfClickId)
          val _tmpCampaignId: String
          _tmpCampaignId = _stmt.getText(_columnIndexOfCampaignId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpOrderId: String
          _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          val _tmpOrderName: String?
          if (_stmt.isNull(_columnIndexOfOrderName)) {
            _tmpOrderName = null
          } else {
            _tmpOrderName = _stmt.getText(_columnIndexOfOrderName)
          }
          val _tmpActionTime: Long?
          if (_stmt.isNull(_columnIndexOfActionTime)) {
            _tmpActionTime = null
          } else {
            _tmpActionTime = _stmt.getLong(_columnIndexOfActionTime)
          }
          val _tmpTotalDiscount: String?
          if (_stmt.isNull(_columnIndexOfTotalDiscount)) {
            _tmpTotalDiscount = null
          } else {
            _tmpTotalDiscount = _stmt.getText(_columnIndexOfTotalDiscount)
          }
          val _tmp: Money?
          _tmp = __converters.jsonToMoney(_tmpTotalDiscount)
          val _tmpTotalSaleAmount: String?
          if (_stmt.isNull(_columnIndexOfTotalSaleAmount)) {
            _tmpTotalSaleAmount = null
          } else {
            _tmpTotalSaleAmount = _stmt.getText(_columnIndexOfTotalSaleAmount)
          }
          val _tmp_1: Money?
          _tmp_1 = __converters.jsonToMoney(_tmpTotalSaleAmount)
          val _tmpTotalCommission: String?
          if (_stmt.isNull(_columnIndexOfTotalCommission)) {
            _tmpTotalCommission = null
          } else {
            _tmpTotalCommission = _stmt.getText(_columnIndexOfTotalCommission)
          }
          val _tmp_2: Money?
          _tmp_2 = __converters.jsonToMoney(_tmpTotalCommission)
          val _tmpClientIp: String?
          if (_stmt.isNull(_columnIndexOfClientIp)) {
            _tmpClientIp = null
          } else {
            _tmpClientIp = _stmt.getText(_columnIndexOfClientIp)
          }
          val _tmpUserAgent: String?
          if (_stmt.isNull(_columnIndexOfUserAgent)) {
            _tmpUserAgent = null
          } else {
            _tmpUserAgent = _stmt.getText(_columnIndexOfUserAgent)
          }
          val _tmpConversionParts: String?
          if (_stmt.isNull(_columnIndexOfConversionParts)) {
            _tmpConversionParts = null
          } else {
            _tmpConversionParts = _stmt.getText(_columnIndexOfConversionParts)
          }
          val _tmp_3: List<ConversionPart>?
          _tmp_3 = __converters.jsonToConversionParts(_tmpConversionParts)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRetryCount: Int
          // As above, the stored Long is narrowed to Int.
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpLastRetryTime: Long?
          if (_stmt.isNull(_columnIndexOfLastRetryTime)) {
            _tmpLastRetryTime = null
          } else {
            _tmpLastRetryTime = _stmt.getLong(_columnIndexOfLastRetryTime)
          }
          _item = FailedConversionEntity(
            id = _tmpId,
            clickId = _tmpClickId,
            campaignId = _tmpCampaignId,
            action = _tmpAction,
            orderId = _tmpOrderId,
            orderName = _tmpOrderName,
            actionTime = _tmpActionTime,
            totalDiscount = _tmp,
            totalSaleAmount = _tmp_1,
            totalCommission = _tmp_2,
            clientIp = _tmpClientIp,
            userAgent = _tmpUserAgent,
            conversionParts = _tmp_3,
            createdAt = _tmpCreatedAt,
            retryCount = _tmpRetryCount,
            lastRetryTime = _tmpLastRetryTime,
          )
          _result.add(_item)
        }
        // The Flow emits this list again each time the table changes, so rows whose retry count
        // grows past the limit drop out of later emissions.
        _result
      } finally {
        // Closed in finally so a failing row does not leave the statement open.
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a read (read-only true, no transaction) and returns the number of rows stored right
   * now, not a stream.
   */
  public override suspend fun countFailedConversions(): Int {
    val _sql: String = "SELECT COUNT(*) FROM failed_conversions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) gives one row even for an empty table, so this branch normally runs and returns
        // 0 for an empty table. The else branch yields 0 if no row comes back.
        if (_stmt.step()) {
          // The count comes back as a Long and is narrowed to Int.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by key without needing an entity. An id that matches no row deletes nothing and raises
   * nothing.
   */
  public override suspend fun deleteById(id: Long): Unit {
    val _sql: String = "DELETE FROM failed_conversions WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A single step is enough to run a DELETE, and its return value is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The increment happens inside SQLite, so the caller does not need to read the row first. For
   * example, retryCount 2 becomes 3 and lastRetryTime becomes retryTime. An unknown id changes
   * nothing.
   */
  public override suspend fun incrementRetryCount(id: Long, retryTime: Long): Unit {
    val _sql: String = "UPDATE failed_conversions SET retryCount = retryCount + 1, lastRetryTime = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // retryTime fills the SET placeholder at position 1, and the id fills the WHERE
        // placeholder at position 2. Swapping them would write the id into lastRetryTime.
        _stmt.bindLong(_argIndex, retryTime)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes rows with retryCount at or above maxRetries. With maxRetries 3, rows at 3, 4 and above
   * are removed. Together with the filtered query using the same limit, every row falls on exactly
   * one side.
   */
  public override suspend fun deleteMaxRetryExceeded(maxRetries: Int): Unit {
    val _sql: String = "DELETE FROM failed_conversions WHERE retryCount >= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bound as Long because SQLite compares it against the integer retryCount column.
        _stmt.bindLong(_argIndex, maxRetries.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists no converter classes that the database must supply from outside. The JsonTypeConverters
   * instance is created directly in this class's field.
   */
  public companion object {
    final val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
