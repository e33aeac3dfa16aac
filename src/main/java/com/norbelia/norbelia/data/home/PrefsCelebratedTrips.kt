package com.norbelia.norbelia.data.home

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Device-persisted [CelebratedTrips]: trip ids are kept as a SharedPreferences string set,
 * so they survive app restarts. Entries that are not valid UUIDs are skipped on load.
 */
class PrefsCelebratedTrips(context: Context) : CelebratedTrips {
    private val prefs = context.getSharedPreferences("home", Context.MODE_PRIVATE)

    override fun load(): Set<UUID> = prefs.getStringSet(KEY, emptySet())
        .orEmpty()
        .mapNotNull { runCatching { UUID.fromString(it) }.getOrNull() }
        .toSet()

    override fun add(tripId: UUID) {
        // A new set is written instead of editing the stored one; building it from load() also
        // drops entries that aren't valid UUIDs.
        val next = load() + tripId
        prefs.edit().putStringSet(KEY, next.map { it.toString() }.toSet()).apply()
    }

    private companion object {
        const val KEY = "celebrated"
    }
}
