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
            // Trimming first means "  a " is rejected: at least 2 characters must remain after
            // edge spaces are removed.
            name.trim().length < 2 -> TripProblem.NAME
            destination.isBlank() -> TripProblem.DESTINATION
            // Checks run in this order, so only the first failing field is reported.
            lengthDays !in 1..30 -> TripProblem.DAYS
            else -> null
        }

    /**
     * A blank or whitespace-only label is sent as null, not as an empty string.
     */
    private val meet get() = meetLabel.trim().ifEmpty { null }

    fun toCreate(): TripCreate? {
        // Invalid drafts give null rather than throwing; read problem to learn why.
        if (problem != null) return null
        return TripCreate(
            name = name.trim(),
            destination = destination.trim(),
            startDate = startDate,
            lengthDays = lengthDays,
            meetLabel = meet,
            meetTime = meetTime ?: "",
            scene = scene?.let { s -> TripCreate.Scene.entries.firstOrNull { it.value == s.value } },
        )
    }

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
         * The trip is not re-validated, so toCreate or toPatch can still return null for it.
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
