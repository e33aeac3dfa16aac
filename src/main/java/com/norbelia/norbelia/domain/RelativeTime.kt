package com.norbelia.norbelia.domain

import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneId

private const val MINUTES_PER_HOUR = 60L
private const val MINUTES_PER_DAY = 24 * MINUTES_PER_HOUR

/** Iran's time zone, in which calendar dates are shown. */
val IRAN_ZONE: ZoneId = ZoneId.of("Asia/Tehran")

/**
 * Under a minute "الان", then minutes or hours ago; from a day on, the Jalali
 * day and month in Iran's zone ("۱۴ تیر").
 */
fun formatRelativeTime(createdAt: OffsetDateTime, now: OffsetDateTime = OffsetDateTime.now()): String {
    // A createdAt after now gives negative minutes and reads "الان".
    val minutes = Duration.between(createdAt, now).toMinutes()
    return toPersianDigits(
        when {
            minutes < 1 -> "الان"
            minutes < MINUTES_PER_HOUR -> "$minutes دقیقه پیش"
            minutes < MINUTES_PER_DAY -> "${minutes / MINUTES_PER_HOUR} ساعت پیش"
            else -> {
                // The date is taken in Iran's zone whatever offset createdAt carries, so it can
                // differ from the date in that offset.
                val (_, month, day) = createdAt.atZoneSameInstant(IRAN_ZONE).toLocalDate().toJalali()
                "$day ${jalaliMonthName(month)}"
            }
        }
    )
}
