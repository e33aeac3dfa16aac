package com.norbelia.norbelia.domain

import java.text.NumberFormat
import java.util.Locale

/** 278000 -> "۲۷۸٬۰۰۰" */
fun formatAmount(amount: Long): String {
    // toPersianDigits converts any ASCII digits the formatter leaves.
    val formatter = NumberFormat.getIntegerInstance(Locale.forLanguageTag("fa-IR"))
    return toPersianDigits(formatter.format(amount))
}

fun formatToman(amount: Long): String = "${formatAmount(amount)} تومان"

private val AMOUNT_UNITS = listOf(
    1_000_000_000L to "میلیارد",
    1_000_000L to "میلیون",
    1_000L to "هزار",
)

private val ONES = listOf("", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه")
private val TEENS = listOf(
    "ده", "یازده", "دوازده", "سیزده", "چهارده",
    "پانزده", "شانزده", "هفده", "هجده", "نوزده",
)
private val TENS = listOf(
    "", "", "بیست", "سی", "چهل",
    "پنجاه", "شصت", "هفتاد", "هشتاد", "نود",
)
private val HUNDREDS = listOf(
    "", "صد", "دویست", "سیصد", "چهارصد",
    "پانصد", "ششصد", "هفتصد", "هشتصد", "نهصد",
)

/** Words for 1..999, joined with " و ". */
private fun threeDigitWords(n: Int): String {
    val parts = mutableListOf<String>()
    val h = n / 100
    val rest = n % 100
    if (h > 0) parts += HUNDREDS[h]
    when {
        // 10..19 have their own words; otherwise tens then ones, e.g. 215 gives "دویست و پانزده".
        rest in 10..19 -> parts += TEENS[rest - 10]
        else -> {
            if (rest >= 20) parts += TENS[rest / 10]
            val ones = rest % 10
            if (ones > 0) parts += ONES[ones]
        }
    }
    return parts.joinToString(" و ")
}

private fun amountWords(amount: Long): String {
    val parts = mutableListOf<String>()
    var rest = amount
    for ((unit, label) in AMOUNT_UNITS) {
        val n = rest / unit
        if (n > 0) {
            // A count of 1000 or more units recurses, e.g. 2_000_000_000_000 reads "دو هزار
            // میلیارد".
            val words = if (n >= 1_000) amountWords(n) else threeDigitWords(n.toInt())
            parts += "$words $label"
        }
        rest %= unit
    }
    if (rest > 0) parts += threeDigitWords(rest.toInt())
    return parts.joinToString(" و ")
}

/**
 * Spoken-Persian total, e.g. 700000 -> "هفتصد هزار تومان";
 * zero or less reads "صفر تومان".
 */
fun formatTomanWords(amount: Long): String {
    // Needed because amountWords(0) would give an empty string.
    if (amount <= 0) return "صفر تومان"
    return "${amountWords(amount)} تومان"
}

/**
 * Parses a typed amount in tomans. Persian and Arabic digits normalise through
 * toEnglishDigits, whitespace and commas are dropped, and anything that is not
 * a positive whole amount gives null.
 */
fun parseTomanInput(raw: String): Long? {
    val digits = toEnglishDigits(raw).filterNot {
        // Drops the ASCII comma, the Arabic thousands separator and the Arabic comma.
        it.isWhitespace() || it == ',' || it == '٬' || it == '،'
    }
    // Zero, negatives, overflow and any leftover non-digit all give null.
    return digits.toLongOrNull()?.takeIf { it > 0 }
}
