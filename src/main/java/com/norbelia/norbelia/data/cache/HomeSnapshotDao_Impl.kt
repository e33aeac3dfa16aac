/*
 * Stores and loads home snapshot rows in the `home_snapshot` table for `HomeSnapshotDao` through
 * the Room database it is given. `put` runs an insert-or-replace in a write transaction. `get`
 * runs a read-only query by id and maps the matching row back to an entity, or null.
 */
package com.norbelia.norbelia.data.cache

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:blank-line-between-when-conditions", "ktlint:standard:backing-property-naming")
public class HomeSnapshotDao_Impl(
    private val db: RoomDatabase,
) : HomeSnapshotDao {
    /**
     * Because of OR REPLACE, a put with an id that already exists overwrites that row, so repeated
     * puts with the same id leave one row.
     */
    private val insertAdapterOfHomeSnapshotEntity: EntityInsertAdapter<HomeSnapshotEntity> =
        object : EntityInsertAdapter<HomeSnapshotEntity>() {
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `home_snapshot` (`id`,`json`,`savedAtMillis`) VALUES (?,?,?)"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: HomeSnapshotEntity,
            ) {
                // Parameter indexes start at 1 and must follow the column order in the query
                // above: id, json, savedAtMillis.
                statement.bindLong(1, entity.id.toLong())
                statement.bindText(2, entity.json)
                statement.bindLong(3, entity.savedAtMillis)
            }
        }

    public override suspend fun put(snapshot: HomeSnapshotEntity): Unit =
        performSuspending(
            db = db,
            isReadOnly = false,
            inTransaction = true,
        ) { _connection ->
            insertAdapterOfHomeSnapshotEntity.insert(_connection, snapshot)
        }

    public override suspend fun get(id: Int): HomeSnapshotEntity? {
        val _sql: String = "SELECT * FROM home_snapshot WHERE id = ?"
        return performSuspending(
            db = db,
            isReadOnly = true,
            inTransaction = false,
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id.toLong())
                // Columns are found by name because SELECT * order follows the table definition; a
                // missing column throws instead of reading the wrong value.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
                val _columnIndexOfSavedAtMillis: Int = getColumnIndexOrThrow(_stmt, "savedAtMillis")
                val _result: HomeSnapshotEntity?
                if (_stmt.step()) {
                    val _tmpId: Int
                    // SQLite returns integers as Long, so the id is narrowed back to Int.
                    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpJson: String
                    _tmpJson = _stmt.getText(_columnIndexOfJson)
                    val _tmpSavedAtMillis: Long
                    _tmpSavedAtMillis = _stmt.getLong(_columnIndexOfSavedAtMillis)
                    _result = HomeSnapshotEntity(_tmpId, _tmpJson, _tmpSavedAtMillis)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * An empty list, since every column maps directly to Int, String or Long.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
