/*
 * Stores, reads and adjusts rows of the inventory_item table for the InventoryDao interface,
 * through a RoomDatabase handle. Inserts and full updates go through two adapters built once in
 * init, which bind an InventoryItem's eleven fields by position. The reads prepare a SELECT, look
 * up each column index by name and rebuild one InventoryItem per row. MedForm is stored as its
 * constant's name, using a pair of private mappers that must list the same names. observeAll gets
 * its connection from createFlow and every other method from performSuspending, and each
 * hand-written query closes its statement in a finally block.
 */
package no.obmevel.meddetsamme.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class InventoryDao_Impl(
  __db: RoomDatabase,
) : InventoryDao {
  /**
   * The database every method runs against. Writes pass (false, true) to performSuspending, asking
   * for a writable connection inside a transaction. Reads pass (true, false), asking for a
   * read-only connection with no transaction.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insert for every call.
   */
  private val __insertAdapterOfInventoryItem: EntityInsertAdapter<InventoryItem>

  /**
   * Built once in init and reused by update for every call.
   */
  private val __updateAdapterOfInventoryItem: EntityDeleteOrUpdateAdapter<InventoryItem>
  init {
    this.__db = __db
    this.__insertAdapterOfInventoryItem = object : EntityInsertAdapter<InventoryItem>() {
      // nullif(?, 0) turns a bound id of 0 into NULL, so the table chooses the key when id is an
      // integer primary key. Any other id is inserted as given. OR ABORT makes a constraint clash,
      // such as a duplicate id, fail the statement and throw.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `inventory_item` (`id`,`name`,`strength`,`unit`,`form`,`atcCode`,`packageSize`,`stockUnits`,`lowStockLeadDays`,`rxExpiryEpochDay`,`refillsRemaining`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 11 follow the column list in createQuery, so adding or reordering a
      // column means changing both together. Nullable fields bind an explicit NULL because the
      // bind calls take non-null values.
      protected override fun bind(statement: SQLiteStatement, entity: InventoryItem) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.strength)
        statement.bindText(4, entity.unit)
        // Stores the enum's name as text. __MedForm_stringToEnum must accept the same text or
        // reads of the row will throw.
        statement.bindText(5, __MedForm_enumToString(entity.form))
        val _tmpAtcCode: String? = entity.atcCode
        if (_tmpAtcCode == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpAtcCode)
        }
        val _tmpPackageSize: Double? = entity.packageSize
        if (_tmpPackageSize == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpPackageSize)
        }
        statement.bindDouble(8, entity.stockUnits)
        // SQLite integers are 64-bit, so the Int is widened to Long for binding.
        statement.bindLong(9, entity.lowStockLeadDays.toLong())
        val _tmpRxExpiryEpochDay: Long? = entity.rxExpiryEpochDay
        if (_tmpRxExpiryEpochDay == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpRxExpiryEpochDay)
        }
        val _tmpRefillsRemaining: Int? = entity.refillsRemaining
        if (_tmpRefillsRemaining == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpRefillsRemaining.toLong())
        }
      }
    }
    this.__updateAdapterOfInventoryItem = object : EntityDeleteOrUpdateAdapter<InventoryItem>() {
      // Rewrites every column of the row whose id equals parameter 12. Because parameters 1 and 12
      // both come from entity.id, the key never changes. If no row has that id, nothing is written
      // and no error is raised.
      protected override fun createQuery(): String = "UPDATE OR ABORT `inventory_item` SET `id` = ?,`name` = ?,`strength` = ?,`unit` = ?,`form` = ?,`atcCode` = ?,`packageSize` = ?,`stockUnits` = ?,`lowStockLeadDays` = ?,`rxExpiryEpochDay` = ?,`refillsRemaining` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: InventoryItem) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.strength)
        statement.bindText(4, entity.unit)
        statement.bindText(5, __MedForm_enumToString(entity.form))
        val _tmpAtcCode: String? = entity.atcCode
        if (_tmpAtcCode == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpAtcCode)
        }
        val _tmpPackageSize: Double? = entity.packageSize
        if (_tmpPackageSize == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpPackageSize)
        }
        statement.bindDouble(8, entity.stockUnits)
        statement.bindLong(9, entity.lowStockLeadDays.toLong())
        val _tmpRxExpiryEpochDay: Long? = entity.rxExpiryEpochDay
        if (_tmpRxExpiryEpochDay == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpRxExpiryEpochDay)
        }
        val _tmpRefillsRemaining: Int? = entity.refillsRemaining
        if (_tmpRefillsRemaining == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpRefillsRemaining.toLong())
        }
        // Parameter 12 fills the WHERE clause. It is separate from the SET value at position 1.
        statement.bindLong(12, entity.id)
      }
    }
  }

  /**
   * Returns the rowid of the new row. For an item whose id is 0, this is the key the database just
   * generated, which callers need in order to refer to the row later.
   */
  public override suspend fun insert(item: InventoryItem): Long = performSuspending(__db, false, true) { _connection ->
    return@performSuspending __insertAdapterOfInventoryItem.insertAndReturnId(_connection, item)
  }

  /**
   * handle reports how many rows changed, but that count is dropped here. An update that matches
   * no row therefore looks the same to the caller as one that succeeds.
   */
  public override suspend fun update(item: InventoryItem): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfInventoryItem.handle(_connection, item)
  }

  /**
   * Re-runs the query and emits a fresh list whenever inventory_item is reported changed. The
   * false argument means each run happens outside a transaction.
   */
  public override fun observeAll(): Flow<List<InventoryItem>> {
    val _sql: String = "SELECT * FROM inventory_item ORDER BY name"
    return createFlow(__db, false, arrayOf("inventory_item")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by column name on each run rather than assumed from position. A
        // renamed or missing column throws here instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStrength: Int = getColumnIndexOrThrow(_stmt, "strength")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfForm: Int = getColumnIndexOrThrow(_stmt, "form")
        val _columnIndexOfAtcCode: Int = getColumnIndexOrThrow(_stmt, "atcCode")
        val _columnIndexOfPackageSize: Int = getColumnIndexOrThrow(_stmt, "packageSize")
        val _columnIndexOfStockUnits: Int = getColumnIndexOrThrow(_stmt, "stockUnits")
        val _columnIndexOfLowStockLeadDays: Int = getColumnIndexOrThrow(_stmt, "lowStockLeadDays")
        val _columnIndexOfRxExpiryEpochDay: Int = getColumnIndexOrThrow(_stmt, "rxExpiryEpochDay")
        val _columnIndexOfRefillsRemaining: Int = getColumnIndexOrThrow(_stmt, "refillsRemaining")
        val _result: MutableList<InventoryItem> = mutableListOf()
        // step returns false once the rows run out, so an empty table gives an empty list rather
        // than null.
        while (_stmt.step()) {
          val _item: InventoryItem
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStrength: String
          _tmpStrength = _stmt.getText(_columnIndexOfStrength)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpForm: MedForm
          // Text that matches no MedForm name makes the whole emission throw.
          _tmpForm = __MedForm_stringToEnum(_stmt.getText(_columnIndexOfForm))
          val _tmpAtcCode: String?
          if (_stmt.isNull(_columnIndexOfAtcCode)) {
            _tmpAtcCode = null
          } else {
            _tmpAtcCode = _stmt.getText(_columnIndexOfAtcCode)
          }
          val _tmpPackageSize: Double?
          if (_stmt.isNull(_columnIndexOfPackageSize)) {
            _tmpPackageSize = null
          } else {
            _tmpPackageSize = _stmt.getDouble(_columnIndexOfPackageSize)
          }
          val _tmpStockUnits: Double
          _tmpStockUnits = _stmt.getDouble(_columnIndexOfStockUnits)
          val _tmpLowStockLeadDays: Int
          // toInt keeps only the low 32 bits, so a stored value outside the Int range would come
          // back altered.
          _tmpLowStockLeadDays = _stmt.getLong(_columnIndexOfLowStockLeadDays).toInt()
          val _tmpRxExpiryEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfRxExpiryEpochDay)) {
            _tmpRxExpiryEpochDay = null
          } else {
            _tmpRxExpiryEpochDay = _stmt.getLong(_columnIndexOfRxExpiryEpochDay)
          }
          val _tmpRefillsRemaining: Int?
          if (_stmt.isNull(_columnIndexOfRefillsRemaining)) {
            _tmpRefillsRemaining = null
          } else {
            _tmpRefillsRemaining = _stmt.getLong(_columnIndexOfRefillsRemaining).toInt()
          }
          _item = InventoryItem(_tmpId,_tmpName,_tmpStrength,_tmpUnit,_tmpForm,_tmpAtcCode,_tmpPackageSize,_tmpStockUnits,_tmpLowStockLeadDays,_tmpRxExpiryEpochDay,_tmpRefillsRemaining)
          _result.add(_item)
        }
        // The list is the block's value. The finally clause still closes the statement on return
        // and on any exception.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Gives a one-time snapshot using the same query and row mapping as observeAll, without watching
   * for later changes.
   */
  public override suspend fun getAll(): List<InventoryItem> {
    val _sql: String = "SELECT * FROM inventory_item ORDER BY name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStrength: Int = getColumnIndexOrThrow(_stmt, "strength")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfForm: Int = getColumnIndexOrThrow(_stmt, "form")
        val _columnIndexOfAtcCode: Int = getColumnIndexOrThrow(_stmt, "atcCode")
        val _columnIndexOfPackageSize: Int = getColumnIndexOrThrow(_stmt, "packageSize")
        val _columnIndexOfStockUnits: Int = getColumnIndexOrThrow(_stmt, "stockUnits")
        val _columnIndexOfLowStockLeadDays: Int = getColumnIndexOrThrow(_stmt, "lowStockLeadDays")
        val _columnIndexOfRxExpiryEpochDay: Int = getColumnIndexOrThrow(_stmt, "rxExpiryEpochDay")
        val _columnIndexOfRefillsRemaining: Int = getColumnIndexOrThrow(_stmt, "refillsRemaining")
        val _result: MutableList<InventoryItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: InventoryItem
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStrength: String
          _tmpStrength = _stmt.getText(_columnIndexOfStrength)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpForm: MedForm
          _tmpForm = __MedForm_stringToEnum(_stmt.getText(_columnIndexOfForm))
          val _tmpAtcCode: String?
          if (_stmt.isNull(_columnIndexOfAtcCode)) {
            _tmpAtcCode = null
          } else {
            _tmpAtcCode = _stmt.getText(_columnIndexOfAtcCode)
          }
          val _tmpPackageSize: Double?
          if (_stmt.isNull(_columnIndexOfPackageSize)) {
            _tmpPackageSize = null
          } else {
            _tmpPackageSize = _stmt.getDouble(_columnIndexOfPackageSize)
          }
          val _tmpStockUnits: Double
          _tmpStockUnits = _stmt.getDouble(_columnIndexOfStockUnits)
          val _tmpLowStockLeadDays: Int
          _tmpLowStockLeadDays = _stmt.getLong(_columnIndexOfLowStockLeadDays).toInt()
          val _tmpRxExpiryEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfRxExpiryEpochDay)) {
            _tmpRxExpiryEpochDay = null
          } else {
            _tmpRxExpiryEpochDay = _stmt.getLong(_columnIndexOfRxExpiryEpochDay)
          }
          val _tmpRefillsRemaining: Int?
          if (_stmt.isNull(_columnIndexOfRefillsRemaining)) {
            _tmpRefillsRemaining = null
          } else {
            _tmpRefillsRemaining = _stmt.getLong(_columnIndexOfRefillsRemaining).toInt()
          }
          _item = InventoryItem(_tmpId,_tmpName,_tmpStrength,_tmpUnit,_tmpForm,_tmpAtcCode,_tmpPackageSize,_tmpStockUnits,_tmpLowStockLeadDays,_tmpRxExpiryEpochDay,_tmpRefillsRemaining)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the single row with this id, or null if there is none. Only the first step is read, so
   * any further matching row would be ignored.
   */
  public override suspend fun getById(id: Long): InventoryItem? {
    val _sql: String = "SELECT * FROM inventory_item WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indexes start at 1.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Column lookup happens after binding but before the first step. The columns come from the
        // prepared statement, so the order does not matter.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStrength: Int = getColumnIndexOrThrow(_stmt, "strength")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfForm: Int = getColumnIndexOrThrow(_stmt, "form")
        val _columnIndexOfAtcCode: Int = getColumnIndexOrThrow(_stmt, "atcCode")
        val _columnIndexOfPackageSize: Int = getColumnIndexOrThrow(_stmt, "packageSize")
        val _columnIndexOfStockUnits: Int = getColumnIndexOrThrow(_stmt, "stockUnits")
        val _columnIndexOfLowStockLeadDays: Int = getColumnIndexOrThrow(_stmt, "lowStockLeadDays")
        val _columnIndexOfRxExpiryEpochDay: Int = getColumnIndexOrThrow(_stmt, "rxExpiryEpochDay")
        val _columnIndexOfRefillsRemaining: Int = getColumnIndexOrThrow(_stmt, "refillsRemaining")
        val _result: InventoryItem?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStrength: String
          _tmpStrength = _stmt.getText(_columnIndexOfStrength)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpForm: MedForm
          _tmpForm = __MedForm_stringToEnum(_stmt.getText(_columnIndexOfForm))
          val _tmpAtcCode: String?
          if (_stmt.isNull(_columnIndexOfAtcCode)) {
            _tmpAtcCode = null
          } else {
            _tmpAtcCode = _stmt.getText(_columnIndexOfAtcCode)
          }
          val _tmpPackageSize: Double?
          if (_stmt.isNull(_columnIndexOfPackageSize)) {
            _tmpPackageSize = null
          } else {
            _tmpPackageSize = _stmt.getDouble(_columnIndexOfPackageSize)
          }
          val _tmpStockUnits: Double
          _tmpStockUnits = _stmt.getDouble(_columnIndexOfStockUnits)
          val _tmpLowStockLeadDays: Int
          _tmpLowStockLeadDays = _stmt.getLong(_columnIndexOfLowStockLeadDays).toInt()
          val _tmpRxExpiryEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfRxExpiryEpochDay)) {
            _tmpRxExpiryEpochDay = null
          } else {
            _tmpRxExpiryEpochDay = _stmt.getLong(_columnIndexOfRxExpiryEpochDay)
          }
          val _tmpRefillsRemaining: Int?
          if (_stmt.isNull(_columnIndexOfRefillsRemaining)) {
            _tmpRefillsRemaining = null
          } else {
            _tmpRefillsRemaining = _stmt.getLong(_columnIndexOfRefillsRemaining).toInt()
          }
          // Field order must match the InventoryItem constructor, the same as in the two list
          // readers.
          _result = InventoryItem(_tmpId,_tmpName,_tmpStrength,_tmpUnit,_tmpForm,_tmpAtcCode,_tmpPackageSize,_tmpStockUnits,_tmpLowStockLeadDays,_tmpRxExpiryEpochDay,_tmpRefillsRemaining)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the medication rows whose itemId equals this id. It reads another table, so it sees
   * only rows in medication.
   */
  public override suspend fun referencingMedCount(id: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM medication WHERE itemId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _result: Int
        // COUNT(*) without GROUP BY always yields exactly one row, so the 0 fallback covers only a
        // step that returns no row.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read from column 0, the only column in the result.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun decrementStock(id: Long, amount: Double): Unit {
    // Stock is clamped at zero rather than going negative. For example, stock 3.0 minus amount 5.0
    // gives MAX(0, -2.0) = 0.0, while stock 3.0 minus 1.5 gives 1.5. An unknown id changes nothing
    // and raises no error.
    val _sql: String = "UPDATE inventory_item SET stockUnits = MAX(0, stockUnits - ?) WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The amount is parameter 1 and the id is parameter 2, matching their order in the SQL.
        _stmt.bindDouble(_argIndex, amount)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // A single step runs the UPDATE. Its result is not checked because the statement returns
        // no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun addStock(id: Long, amount: Double): Unit {
    // Adds with no clamp, unlike decrementStock. For example, stock 2.5 plus amount 10.0 gives
    // 12.5. The result goes below zero only if the amount passed is negative enough.
    val _sql: String = "UPDATE inventory_item SET stockUnits = stockUnits + ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindDouble(_argIndex, amount)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: Long): Unit {
    // Removes the row with this id. If no row has it, the statement succeeds and changes nothing.
    // Rows in medication are not touched here, and referencingMedCount reports how many of them
    // name this id.
    val _sql: String = "DELETE FROM inventory_item WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The when has a branch for each MedForm constant and no else branch. A new constant will
   * therefore fail to compile until it is mapped here and added to __MedForm_stringToEnum.
   */
  private fun __MedForm_enumToString(_value: MedForm): String = when (_value) {
    MedForm.TABLET -> "TABLET"
    MedForm.CAPSULE -> "CAPSULE"
    MedForm.LIQUID -> "LIQUID"
    MedForm.INJECTION -> "INJECTION"
    MedForm.DROPS -> "DROPS"
    MedForm.SPRAY -> "SPRAY"
    MedForm.OTHER -> "OTHER"
  }

  /**
   * Matching is exact and case-sensitive. Any other text, such as "tablet", throws
   * IllegalArgumentException, which makes the read that called it fail.
   */
  private fun __MedForm_stringToEnum(_value: String): MedForm = when (_value) {
    "TABLET" -> MedForm.TABLET
    "CAPSULE" -> MedForm.CAPSULE
    "LIQUID" -> MedForm.LIQUID
    "INJECTION" -> MedForm.INJECTION
    "DROPS" -> MedForm.DROPS
    "SPRAY" -> MedForm.SPRAY
    "OTHER" -> MedForm.OTHER
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Reports that this DAO needs no type converter classes. MedForm is handled by the private
   * mappers above instead.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
