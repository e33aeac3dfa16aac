@file:JvmName("PackingRepositoryKt")

package com.norbelia.norbelia.data.packing

import kotlin.math.round

/** Counts checked items and the percentage done, rounded half to even. */
fun packingSummary(checked: List<Boolean>): PackingSummary {
    val total = checked.size
    val done = checked.count { it }
    // An empty list gives 0 instead of dividing by zero; 1 of 8 is 12.5, rounded to 12.
    return PackingSummary(done = done, total = total, percent = if (total == 0) 0 else round(done * 100.0 / total).toInt())
}
