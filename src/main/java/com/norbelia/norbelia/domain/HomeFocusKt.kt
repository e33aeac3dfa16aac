/*
 * Picks which trip state to feature from trips, today's date, per-trip open debt counts and
 * celebrated trip ids, and orders trips for a list. Each trip is upcoming, live or ended by
 * comparing epoch days of its start and inclusive last day with today. focusForTrip applies the
 * same classes to a single trip without the priority search.
 */
@file:JvmName("HomeFocusKt")

package com.norbelia.norbelia.domain

import com.norbelia.norbelia.data.api.models.Trip
import java.time.LocalDate
import java.util.UUID

/**
 * Inclusive last day: a 3-day trip starting on epoch day 100 ends on day 102, and a 0-day trip
 * ends the day before it starts.
 */
private fun lastDay(trip: Trip): Long = trip.startDate.toEpochDay() + trip.lengthDays - 1

private fun daysSinceEnd(
    trip: Trip,
    today: LocalDate,
): Long = today.toEpochDay() - lastDay(trip)

fun pickHomeFocus(
    trips: List<Trip>,
    today: LocalDate,
    openDebts: Map<UUID, Int>,
    celebrated: Set<UUID>,
): HomeFocus {
    val now = today.toEpochDay()
    val byStart = compareBy<Trip> { it.startDate }
    // Most recently finished first, so firstOrNull picks the latest.
    val ended = trips.filter { daysSinceEnd(it, today) > 0 }.sortedByDescending(::lastDay)
    val live = trips.filter { it.startDate.toEpochDay() <= now && daysSinceEnd(it, today) <= 0 }
    val future = trips.filter { it.startDate.toEpochDay() > now }.sortedWith(byStart)
    val recent = ended.filter { daysSinceEnd(it, today) <= CLOSED_AFTER_DAYS }
    // The latest trip older than CLOSED_AFTER_DAYS that still has debts, shown as a banner with
    // Countdown or NextTrip only.
    val openEnded = ended.firstOrNull { daysSinceEnd(it, today) > CLOSED_AFTER_DAYS && (openDebts[it.id] ?: 0) > 0 }
    // If live trips overlap, the earliest start wins.
    val liveTrip = live.minWithOrNull(byStart)
    // Checks run in fixed priority: live, recent with debts, recent settled, upcoming, past, none.
    if (liveTrip != null) return HomeFocus(HomeKind.During, trip = liveTrip)
    recent.firstOrNull { (openDebts[it.id] ?: 0) > 0 }
        ?.let { return HomeFocus(HomeKind.WrapUp, trip = it, daysAgo = daysSinceEnd(it, today).toInt()) }
    // Needs an explicit 0 entry, so a trip missing from openDebts is neither WrapUp nor Settled.
    recent.firstOrNull { openDebts[it.id] == 0 && it.id !in celebrated }
        ?.let { return HomeFocus(HomeKind.Settled, trip = it, daysAgo = daysSinceEnd(it, today).toInt()) }
    future.firstOrNull()?.let { return HomeFocus(HomeKind.Countdown, trip = it, banner = openEnded) }
    ended.firstOrNull()?.let { return HomeFocus(HomeKind.NextTrip, last = it, banner = openEnded) }
    return HomeFocus(HomeKind.FirstTrip)
}

fun Trip.isEnded(today: LocalDate): Boolean = daysSinceEnd(this, today) > 0

@JvmName("isEndedOf")
fun isEnded(trip: Trip, today: LocalDate): Boolean = trip.isEnded(today)

fun focusForTrip(
    trip: Trip,
    today: LocalDate,
    openDebts: Map<UUID, Int>,
): HomeFocus {
    if (trip.isEnded(today)) {
        // Here a missing entry counts as no debt, giving Settled.
        val open = (openDebts[trip.id] ?: 0) > 0
        val kind = if (open) HomeKind.WrapUp else HomeKind.Settled
        return HomeFocus(kind, trip, daysAgo = daysSinceEnd(trip, today).toInt())
    } else {
        val started = trip.startDate.toEpochDay() <= today.toEpochDay()
        return HomeFocus(if (started) HomeKind.During else HomeKind.Countdown, trip)
    }
}

// Ongoing trips first, then upcoming ones by start date, then past ones with the most recent first.
fun tripListOrder(
    trips: List<Trip>,
    today: LocalDate,
): List<Trip> {
    val now = today.toEpochDay()
    fun rank(trip: Trip): Int =
        when {
            trip.startDate.toEpochDay() <= now && daysSinceEnd(trip, today) <= 0 -> 0
            trip.startDate.toEpochDay() > now -> 1
            else -> 2
        }
    // Past trips sort by negated last day, so the latest ended comes first.
    return trips.sortedWith(
        compareBy<Trip> { rank(it) }.thenBy { if (rank(it) == 2) -lastDay(it) else it.startDate.toEpochDay() },
    )
}
