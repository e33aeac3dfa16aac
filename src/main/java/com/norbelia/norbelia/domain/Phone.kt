/*
 * Converts Persian and Arabic-Indic digits to ASCII and back, and validates mobile numbers;
 * normalizeMobile converts digits first, then drops spaces and dashes, then matches the pattern.
 */
package com.norbelia.norbelia.domain

/** Mobile number -> "09XXXXXXXXX", or null if it isn't one. */
fun normalizeMobile(input: String): String? {
    val ascii = toEnglishDigits(input).filterNot { it == ' ' || it == '-' }
    return if (MOBILE.matches(ascii)) ascii else null
}

fun toEnglishDigits(input: String): String = input.map { c ->
    when {
        // Each digit maps by its index in its digit string, so '۳' at index 3 becomes '0' + 3,
        // which is '3'.
        c in PERSIAN_DIGITS -> '0' + PERSIAN_DIGITS.indexOf(c)
        c in ARABIC_DIGITS -> '0' + ARABIC_DIGITS.indexOf(c)
        else -> c
    }
}.joinToString("")

@JvmName("toEnglishDigitsOf")
fun String.toEnglishDigits(): String = toEnglishDigits(this)

fun toPersianDigits(input: String): String = input.map { c ->
    if (c in '0'..'9') PERSIAN_DIGITS[c - '0'] else c
}.joinToString("")

@JvmName("toPersianDigitsOf")
fun String.toPersianDigits(): String = toPersianDigits(this)

private val MOBILE = Regex("""^09\d{9}$""")
private const val PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹"
private const val ARABIC_DIGITS = "٠١٢٣٤٥٦٧٨٩"
