package com.norbelia.norbelia.domain

import java.time.LocalDate

/** Days past the last trip day after which the trip counts as closed. */
const val CLOSED_AFTER_DAYS = 14

/**
 * Signed distance in days from the trip's last day: 0 on that day,
 * negative before it, positive after it.
 */
fun daysSinceEnd(startDate: LocalDate, lengthDays: Int, today: LocalDate): Long =
    today.toEpochDay() - (startDate.toEpochDay() + lengthDays - 1)

/** True once more than CLOSED_AFTER_DAYS days have passed since the trip's last day. */
fun isTripClosed(startDate: LocalDate, lengthDays: Int, today: LocalDate): Boolean =
    daysSinceEnd(startDate, lengthDays, today) > CLOSED_AFTER_DAYS
