package com.norbelia.norbelia.data.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HomeSnapshotDao {
    /** Replaces the row with the same id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(snapshot: HomeSnapshotEntity)

    @Query("SELECT * FROM home_snapshot WHERE id = :id")
    suspend fun get(id: Int = HomeSnapshotEntity.SINGLE_ROW): HomeSnapshotEntity?
}
