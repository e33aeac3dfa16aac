package com.norbelia.norbelia.data.cache

import androidx.room.Database
import androidx.room.RoomDatabase

/** The on-device database (hamsafar.db); for now only the home snapshot. */
@Database(entities = [HomeSnapshotEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun homeSnapshots(): HomeSnapshotDao
}
