package com.norbelia.norbelia.ui.trips

/** Limits the trip form validates against. */
internal const val MIN_TRIP_NAME = 2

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
    // Null input or anything failing the pattern, such as "8:00" or "24:00", gives 8 to 0.
    val match = time?.let(MEET_TIME::matchEntire) ?: return 8 to 0
    return match.groupValues[1].toInt() to match.groupValues[2].toInt()
}

/**
 * Pads both parts to two digits, so (7, 5) gives "07:05".
 */
internal fun formatMeetTime(hour: Int, minute: Int): String = "%02d:%02d".format(hour, minute)
