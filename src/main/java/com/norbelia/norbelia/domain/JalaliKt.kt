/*
 * Converts between Gregorian LocalDate and Jalali (year, month, day) triples with integer day
 * counts, and formats day ranges and day-month labels with Persian month names and digits.
 * fromJalali also backs jalaliMonthLength, and every formatter ends in toPersianDigits.
 */
@file:JvmName("JalaliKt")

package com.norbelia.norbelia.domain

import java.time.LocalDate

/**
 * Index 0 is padding, so months 1 to 12 index directly.
 */
private val JALALI_MONTHS =
    listOf(
        "",
        "فروردین",
        "اردیبهشت",
        "خرداد",
        "تیر",
        "مرداد",
        "شهریور",
        "مهر",
        "آبان",
        "آذر",
        "دی",
        "بهمن",
        "اسفند",
    )

// Arithmetic Gregorian to Jalali conversion; returns (year, month, day).
fun toJalali(date: LocalDate): Triple<Int, Int, Int> {
    val gy = date.year
    val gm = date.monthValue
    val gd = date.dayOfMonth
    val gdm = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
    // Leap days up to the current year count only once February has passed.
    val gy2 = if (gm > 2) gy + 1 else gy
    var days =
        355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + gdm[gm - 1]
    // Each block of 12053 days adds 33 years.
    var jy = -1595 + 33 * (days / 12053)
    days %= 12053
    // Each 1461-day block adds four years; the branch below splits the remainder into single
    // years.
    jy += 4 * (days / 1461)
    days %= 1461
    if (days > 365) {
        jy += (days - 1) / 365
        days = (days - 1) % 365
    }
    val jm: Int
    val jd: Int
    // The first six months have 31 days (186 in total), the rest 30. For example, remainder 0
    // gives 1/1 and 186 gives 7/1.
    if (days < 186) {
        jm = 1 + days / 31
        jd = 1 + days % 31
    } else {
        jm = 7 + (days - 186) / 30
        jd = 1 + (days - 186) % 30
    }
    return Triple(jy, jm, jd)
}

@JvmName("toJalaliOf")
fun LocalDate.toJalali(): Triple<Int, Int, Int> = toJalali(this)

fun jalaliMonthName(month: Int): String = JALALI_MONTHS[month]

@JvmName("jalaliMonthNameOf")
fun Int.jalaliMonthName(): String = jalaliMonthName(this)

fun formatDayRange(
    start: LocalDate,
    lengthDays: Int,
): String {
    // End is inclusive: a 3-day trip ends two days after start.
    val end = start.plusDays((lengthDays - 1).toLong())
    val (_, sm, sd) = toJalali(start)
    val (_, em, ed) = toJalali(end)
    val text =
        when {
            // Trips of one day or less show only the start day.
            lengthDays <= 1 -> "${sd} ${jalaliMonthName(sm)}"
            sm == em -> "${sd} تا ${ed} ${jalaliMonthName(em)}"
            else -> "${sd} ${jalaliMonthName(sm)} تا ${ed} ${jalaliMonthName(em)}"
        }
    return toPersianDigits(text)
}

@JvmName("formatDayRangeOf")
fun LocalDate.formatDayRange(lengthDays: Int): String = formatDayRange(this, lengthDays)

// Arithmetic Jalali to Gregorian conversion.
fun fromJalali(
    year: Int,
    month: Int,
    day: Int,
): LocalDate {
    // Index 0 is zero so the month loop below can start at 0.
    val gdm = intArrayOf(0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    val jy2 = year + 1595
    var days = (365 * jy2) - 355668 + (jy2 / 33) * 8 + ((jy2 % 33 + 3) / 4) + day +
        (if (month < 7) (month - 1) * 31 else (month - 7) * 30 + 186)
    var gy = 400 * (days / 146097)
    days %= 146097
    // Handles 100-year blocks, whose leap day differs from the four-year pattern.
    if (days > 36524) {
        gy += 100 * ((days - 1) / 36524)
        days = (days - 1) % 36524
        if (days >= 365) days++
    }
    gy += 4 * (days / 1461)
    days %= 1461
    if (days > 365) {
        gy += ((days - 1) / 365)
        days = (days - 1) % 365
    }
    val gd = days + 1
    val leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0
    if (leap) gdm[2] = 29
    var gm = 0
    var rem = gd
    // Subtracts month lengths until the remaining day fits the month.
    while (gm < 13) {
        val v = gdm[gm]
        if (rem <= v) break
        rem -= v
        gm++
    }
    return LocalDate.of(gy, gm, rem)
}

/**
 * The gap between first days of this and the next month, crossing into the next year after month
 * 12.
 */
fun jalaliMonthLength(
    year: Int,
    month: Int,
): Int {
    val startNext =
        if (month == 12) {
            fromJalali(year + 1, 1, 1)
        } else {
            fromJalali(year, month + 1, 1)
        }
    val start = fromJalali(year, month, 1)
    return (startNext.toEpochDay() - start.toEpochDay()).toInt()
}

fun formatDayMonth(date: LocalDate): String {
    val (_, m, d) = toJalali(date)
    return toPersianDigits("$d ${jalaliMonthName(m)}")
}

@JvmName("formatDayMonthOf")
fun LocalDate.formatDayMonth(): String = formatDayMonth(this)
