package com.norbelia.norbelia.ui.polls

import com.norbelia.norbelia.data.api.models.PollCreate

import java.time.OffsetDateTime

/**
 * The in-progress create-poll form:
 *   - options are whitespace-trimmed and blank ones dropped before submitting,
 *   - 2..6 options,
 *   - deadline: 1 hour, 1 day or 3 days out.
 */
data class PollDraft(
    val question: String = "",
    val options: List<String> = listOf("", ""),
    val deadline: PollDeadline = PollDeadline.HOUR,
    /** Multiple-choice poll; the default `false` is a single-choice poll. */
    val multiple: Boolean = false
) {
    /** Trimmed, non-blank options — exactly what gets submitted. */
    val cleaned: List<String> get() = options.map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * This counts cleaned options, not raw fields: ["a", " ", "b"] has three fields but cleans to
     * 2, which passes.
     */
    val canSubmit: Boolean
        get() = question.isNotBlank() &&
            cleaned.size in MIN_POLL_OPTIONS..MAX_POLL_OPTIONS

    /** Replaces the option at [index] (no-op for an out-of-range index). */
    fun setOption(index: Int, value: String): PollDraft = copy(
        options = options.mapIndexed { i, old -> if (i == index) value else old }
    )

    /** Appends a blank option, up to [MAX_POLL_OPTIONS]. */
    fun addOption(): PollDraft =
        if (options.size < MAX_POLL_OPTIONS) copy(options = options + "") else this

    /** Removes the option at [index], keeping at least [MIN_POLL_OPTIONS]. */
    fun removeOption(index: Int): PollDraft =
        if (options.size > MIN_POLL_OPTIONS) {
            // This filters by position, not value, so identical option texts elsewhere are kept.
            copy(options = options.filterIndexed { i, _ -> i != index })
        } else {
            this
        }

    /** The create payload, or null while the draft isn't submittable. */
    fun toCreate(now: OffsetDateTime): PollCreate? = if (canSubmit) {
        // Only the payload's question is trimmed; the draft keeps the raw text as typed.
        PollCreate(
            question.trim(),
            cleaned,
            now.plusHours(deadline.hours),
            // Only send the flag when it's on.
            if (multiple) true else null
        )
    } else {
        // A blank question, or fewer than 2 or more than 6 cleaned options, ends up here.
        null
    }
}
