/*
 * Holds editable trip form fields, validates them, and builds create or patch request bodies from
 * them. of copies a stored Trip into a draft. problem reports the first failing rule. toCreate and
 * toPatch return null while a problem remains, and otherwise trim the text fields and map the
 * scene by its value. splitMeetTime and formatMeetTime convert between the HH:MM string and a
 * picker's hour and minute.
 */
package com.norbelia.norbelia.ui.trips

import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.api.models.TripCreate
import com.norbelia.norbelia.data.api.models.TripPatch

import java.time.LocalDate

internal data class TripDraft(
    val name: String = "",
    val destination: String = "",
    val startDate: LocalDate,
    val lengthDays: Int = 1,
    val meetLabel: String = "",
    val meetTime: String? = null,
    val scene: Trip.Scene? = null,
) {
    /** The first problem with this form, or `null` when it can be saved. */
    val problem: TripProblem?
        get() = when {
            // Checks run in order, so a short name hides a blank destination. The name is trimmed
            // first, so " a " counts as one character and fails.
            name.trim().length < MIN_TRIP_NAME -> TripProblem.NAME
            destination.isBlank() -> TripProblem.DESTINATION
            lengthDays !in MIN_TRIP_DAYS..MAX_TRIP_DAYS -> TripProblem.DAYS
            else -> null
        }

    /**
     * A whitespace-only label becomes null, so it is sent as absent rather than empty.
     */
    private val meet get() = meetLabel.trim().ifEmpty { null }

    /**
     * The scene is matched to TripCreate.Scene by value, and a value with no match leaves scene
     * null.
     */
    fun toCreate(): TripCreate? {
        if (problem != null) return null
        return TripCreate(
            name = name.trim(),
            destination = destination.trim(),
            startDate = startDate,
            lengthDays = lengthDays,
            meetLabel = meet,
            meetTime = meetTime,
            scene = scene?.let { s -> TripCreate.Scene.entries.firstOrNull { it.value == s.value } },
        )
    }

    /**
     * Unlike toCreate, a null meetTime is sent as an empty string. simplifyDebts comes from the
     * caller because the draft does not hold it.
     */
    fun toPatch(simplifyDebts: Boolean): TripPatch? {
        if (problem != null) return null
        return TripPatch(
            name = name.trim(),
            destination = destination.trim(),
            startDate = startDate,
            lengthDays = lengthDays,
            meetLabel = meet,
            meetTime = meetTime ?: "",
            simplifyDebts = simplifyDebts,
            scene = scene?.let { s -> TripPatch.Scene.entries.firstOrNull { it.value == s.value } },
        )
    }

    companion object {
        /**
         * A null meetLabel becomes an empty string for the form, and meet turns it back into null
         * on save.
         */
        fun of(trip: Trip) = TripDraft(
            name = trip.name,
            destination = trip.destination,
            startDate = trip.startDate,
            lengthDays = trip.lengthDays,
            meetLabel = trip.meetLabel ?: "",
            meetTime = trip.meetTime,
            scene = trip.scene,
        )
    }
}

/** Limits the trip form validates against. */
internal const val MIN_TRIP_NAME = 2

/**
 * The range is inclusive, so 1 and 30 pass, while 0 and 31 give DAYS.
 */
internal const val MIN_TRIP_DAYS = 1
internal const val MAX_TRIP_DAYS = 30

/** Valid `meetTime` format (`HH:MM`, 24-hour). */
private val MEET_TIME = Regex("""^([01][0-9]|2[0-3]):([0-5][0-9])$""")

/**
 * Splits `meetTime` into the hour and minute a picker wants.
 *
 * Falls back to 08:00 for anything it cannot read.
 */
internal fun splitMeetTime(time: String?): Pair<Int, Int> {
    // Null, or any string that does not fully match such as "24:00" or "8:5", returns 8 to 0.
    val match = time?.let(MEET_TIME::matchEntire) ?: return 8 to 0
    // Group 1 is the hour and group 2 is the minute, so "07:45" gives 7 to 45.
    return match.groupValues[1].toInt() to match.groupValues[2].toInt()
}

/**
 * Zero-pads both parts, so 7 and 5 give "07:05".
 */
internal fun formatMeetTime(hour: Int, minute: Int): String = "%02d:%02d".format(hour, minute)
