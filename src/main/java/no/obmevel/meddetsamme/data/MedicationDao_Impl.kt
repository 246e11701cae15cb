package no.obmevel.meddetsamme.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Medication rows with their inventory item. Each MedWithItem query reads the medication rows
 * first and then their items through itemId on the same connection, inside one transaction.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class MedicationDao_Impl(
  __db: RoomDatabase,
) : MedicationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMedication: EntityInsertAdapter<Medication>

  private val __updateAdapterOfMedication: EntityDeleteOrUpdateAdapter<Medication>
  init {
    this.__db = __db
    this.__insertAdapterOfMedication = object : EntityInsertAdapter<Medication>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `medication` (`id`,`itemId`,`withFood`,`notes`,`active`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Medication) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.itemId)
        statement.bindLong(3, if (entity.withFood) 1L else 0L)
        statement.bindText(4, entity.notes)
        statement.bindLong(5, if (entity.active) 1L else 0L)
      }
    }
    this.__updateAdapterOfMedication = object : EntityDeleteOrUpdateAdapter<Medication>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `medication` SET `id` = ?,`itemId` = ?,`withFood` = ?,`notes` = ?,`active` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Medication) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.itemId)
        statement.bindLong(3, if (entity.withFood) 1L else 0L)
        statement.bindText(4, entity.notes)
        statement.bindLong(5, if (entity.active) 1L else 0L)
        statement.bindLong(6, entity.id)
      }
    }
  }

  public override suspend fun insert(medication: Medication): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMedication.insertAndReturnId(_connection, medication)
  }

  public override suspend fun update(medication: Medication): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfMedication.handle(_connection, medication)
  }

  public override suspend fun delete(id: Long): Unit = __execById("DELETE FROM medication WHERE id = ?", id)

  public override suspend fun deactivate(id: Long): Unit =
      __execById("UPDATE medication SET active = 0 WHERE id = ?", id)

  public override suspend fun getById(id: Long): MedWithItem? = performSuspending(__db, true, true) {
      _connection ->
    __queryWithItems(_connection, "SELECT * FROM medication WHERE id = ?", id).firstOrNull()
  }

  public override suspend fun getRawById(id: Long): Medication? = performSuspending(__db, true,
      false) { _connection ->
    __queryMedications(_connection, "SELECT * FROM medication WHERE id = ?", id).firstOrNull()
  }

  public override fun observeActive(): Flow<List<MedWithItem>> =
      // Both tables are observed, so a stock change on an item re-emits the list too.
      createFlow(__db, true, arrayOf("inventory_item", "medication")) { _connection ->
    __queryWithItems(_connection, "SELECT * FROM medication WHERE active = 1 ORDER BY id", null)
  }

  public override suspend fun getActive(): List<MedWithItem> = performSuspending(__db, true, true) {
      _connection ->
    __queryWithItems(_connection, "SELECT * FROM medication WHERE active = 1 ORDER BY id", null)
  }

  public override suspend fun getAllWithItems(): List<MedWithItem> = performSuspending(__db, true,
      true) { _connection ->
    __queryWithItems(_connection, "SELECT * FROM medication ORDER BY id", null)
  }

  private suspend fun __execById(_sql: String, id: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindLong(1, id)
      _stmt.step()
    }
  }

  private fun __queryMedications(_connection: SQLiteConnection, _sql: String, id: Long?):
      List<Medication> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      if (id != null) _stmt.bindLong(1, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
      val _columnIndexOfWithFood: Int = getColumnIndexOrThrow(_stmt, "withFood")
      val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
      val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
      val _result: MutableList<Medication> = mutableListOf()
      while (_stmt.step()) {
        _result.add(Medication(_stmt.getLong(_columnIndexOfId), _stmt.getLong(_columnIndexOfItemId),
            _stmt.getLong(_columnIndexOfWithFood) != 0L, _stmt.getText(_columnIndexOfNotes),
            _stmt.getLong(_columnIndexOfActive) != 0L))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The relation is required: a medication whose item row is missing cannot be built into a
   * MedWithItem and throws, as Room does for a non-null @Relation.
   */
  private fun __queryWithItems(_connection: SQLiteConnection, _sql: String, id: Long?):
      List<MedWithItem> {
    val _meds: List<Medication> = __queryMedications(_connection, _sql, id)
    if (_meds.isEmpty()) return emptyList()
    val _itemIds: List<Long> = _meds.map { it.itemId }.distinct()
    val _items: MutableMap<Long, InventoryItem> = mutableMapOf()
    val _stmt: SQLiteStatement = _connection.prepare(
        "SELECT * FROM inventory_item WHERE id IN (" + _itemIds.joinToString(",") { "?" } + ")")
    try {
      _itemIds.forEachIndexed { _i, _itemId -> _stmt.bindLong(_i + 1, _itemId) }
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
      while (_stmt.step()) {
        val _item = InventoryItem(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getText(_columnIndexOfName),
            _stmt.getText(_columnIndexOfStrength),
            _stmt.getText(_columnIndexOfUnit),
            MedForm.valueOf(_stmt.getText(_columnIndexOfForm)),
            if (_stmt.isNull(_columnIndexOfAtcCode)) null else _stmt.getText(_columnIndexOfAtcCode),
            if (_stmt.isNull(_columnIndexOfPackageSize)) null else _stmt.getDouble(_columnIndexOfPackageSize),
            _stmt.getDouble(_columnIndexOfStockUnits),
            _stmt.getLong(_columnIndexOfLowStockLeadDays).toInt(),
            if (_stmt.isNull(_columnIndexOfRxExpiryEpochDay)) null else _stmt.getLong(_columnIndexOfRxExpiryEpochDay),
            if (_stmt.isNull(_columnIndexOfRefillsRemaining)) null else _stmt.getLong(_columnIndexOfRefillsRemaining).toInt(),
        )
        _items[_item.id] = _item
      }
    } finally {
      _stmt.close()
    }
    return _meds.map { _med ->
      MedWithItem(_med, _items[_med.itemId] ?: error(
          "Relationship item for medication ${_med.id} not found: no inventory_item ${_med.itemId}"))
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
