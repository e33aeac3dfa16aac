@file:JvmName("PollsRepositoryKt")

package com.norbelia.norbelia.data.polls

import com.norbelia.norbelia.data.api.models.Poll

/** Normalise a title for the plan-membership match (trimmed, whitespace collapsed). */
fun planKey(title: String): String =
    title.trim().replace(Regex("\\s+"), " ")

/** A poll is closed once it has a `closed_at` time or a `result`. */
val Poll.isClosed: Boolean get() = closedAt != null || result != null

/** Rounded vote percentage from raw votes and total voters. */
fun pollPercent(votes: Int, voters: Int): Int =
    if (voters <= 0) 0 else kotlin.math.round(votes * 100.0 / voters).toInt()
