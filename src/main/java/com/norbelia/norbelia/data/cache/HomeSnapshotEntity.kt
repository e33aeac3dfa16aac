package com.norbelia.norbelia.data.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * "Last good" home snapshot used as the cold-launch cache. One row; [json] is the serialized home
 * payload.
 */
@Entity(tableName = "home_snapshot")
data class HomeSnapshotEntity(
    @PrimaryKey val id: Int = SINGLE_ROW,
    val json: String,
    val savedAtMillis: Long,
) {
    companion object {
        /**
         * Every snapshot uses this fixed key, so each save replaces the previous one.
         */
        const val SINGLE_ROW = 1
    }
}
