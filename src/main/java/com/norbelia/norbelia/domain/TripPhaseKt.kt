/*
 * Classifies a trip against today as countdown, in progress or finished, comparing calendar days
 * only.
 */
@file:JvmName("TripPhaseKt")

package com.norbelia.norbelia.domain

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

fun tripPhase(
    createdAt: OffsetDateTime,
    startDate: LocalDate,
    lengthDays: Int,
    today: LocalDate,
): TripPhase {
    val zone = ZoneId.systemDefault()
    // createdAt را روی تقویمِ محلیِ کاربر می‌بریم.
    val createdDay = createdAt.atZoneSameInstant(zone).toLocalDate()
    // End is exclusive: a start on day 10 with length 3 gives an end of 13, so day 13 is already
    // Done.
    val end = startDate.plusDays(lengthDays.toLong())
    return when {
        // day/count روی epoch-day حساب می‌شن.
        today >= end -> TripPhase.Done
        // Day numbering starts at 1, so today equal to the start date yields day 1.
        today >= startDate -> TripPhase.During(
            day = (today.toEpochDay() - startDate.toEpochDay() + 1).toInt(),
            total = lengthDays,
        )
        else -> {
            val daysLeft = (startDate.toEpochDay() - today.toEpochDay()).toInt()
            // Progress is the days elapsed since creation divided by the days from creation to
            // start: created day 1, start day 11, today day 6 gives 0.5.
            val span = startDate.toEpochDay() - createdDay.toEpochDay()
            // span<=0 (شروع ≤ ساخت): full.
            val progress = if (span <= 0) 1f
            else ((today.toEpochDay() - createdDay.toEpochDay()).toDouble() / span)
                .coerceIn(0.0, 1.0).toFloat()
            TripPhase.Countdown(daysLeft = daysLeft, progress = progress)
        }
    }
}
