package com.norbelia.norbelia.ui.polls

/** Poll lifetime choices. */
enum class PollDeadline(
    /** Hours added to "now" for the resolve time. */
    val hours: Long
) {
    /**
     * For example, THREE_DAYS from Monday 10:00 resolves Thursday 10:00, 72 hours later.
     */
    HOUR(1),
    DAY(24),
    THREE_DAYS(72)
}
