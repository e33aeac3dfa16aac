@file:JvmName("UsernameKt")

package com.norbelia.norbelia.domain

/** نام پیش‌فرض کاربر. */
const val DEFAULT_NAME = "همسفر"

/** حداکثر طول نام کاربری. */
private const val MAX_USERNAME_CHARS = 30

/** تریم فاصله‌های دو سر — فاصله‌های وسط دست‌نخورده می‌مونن. */
fun normalizeUsername(raw: String): String = raw.trim()

/** نرمالایز قبل از چک صداش بزن. */
fun isValidUsername(normalized: String): Boolean =
    normalized.isNotEmpty() && normalized.length <= MAX_USERNAME_CHARS
