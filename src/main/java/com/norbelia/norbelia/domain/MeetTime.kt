package com.norbelia.norbelia.domain

private const val DAWN_END = 5     // cutoff between "بامداد" and "صبح"
private const val MORNING_END = 12 // cutoff between "صبح" and "ظهر"
private const val HALF_DAY = 12    // 12-hour clock wraparound
private const val NOON_END = 16    // cutoff between "ظهر" and "عصر"
private const val EVENING_END = 20 // cutoff between "عصر" and "شب"

/** "HH:MM" (24h) as a Persian clock label, e.g. "۹:۳۰ صبح". */
fun meetTimeLabel(time: String): String {
    // Input that is not a strict 24h "HH:MM" is returned unchanged, with only its digits made
    // Persian.
    val match = MEET_TIME_FORMAT.matchEntire(time) ?: return toPersianDigits(time)
    val hour = match.groupValues[1].toInt()
    val minutes = match.groupValues[2]

    val clockHour = hour % HALF_DAY
    val period = when {
        hour < DAWN_END -> "بامداد"
        hour < MORNING_END -> "صبح"
        hour < NOON_END -> "ظهر"
        hour < EVENING_END -> "عصر"
        else -> "شب"
    }
    // Hours 0 and 12 show as 12, e.g. "13:05" gives "۱:۰۵ ظهر".
    return toPersianDigits("${if (clockHour == 0) HALF_DAY else clockHour}:$minutes $period")
}

private val MEET_TIME_FORMAT = Regex("""^([01][0-9]|2[0-3]):([0-5][0-9])$""")
