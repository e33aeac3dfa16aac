package com.norbelia.norbelia.ui.expenses

import com.norbelia.norbelia.data.api.models.ExpenseCreate
import com.norbelia.norbelia.data.api.models.Share
import com.norbelia.norbelia.domain.parseTomanInput
import java.util.UUID

/**
 * Everything about an expense as a screen edits it, kept as loose text. It is only
 * validated when it becomes an [ExpenseCreate].
 */
data class ExpenseDraft(
    val title: String = "",
    val amountText: String = "",
    val payerId: UUID,
    /** False = split evenly between [selected]; true = told share by share. */
    val unequal: Boolean = false,
    /** Who this is split between. */
    val selected: List<UUID> = emptyList(),
    val shareText: Map<UUID, String> = emptyMap(),
) {
    /** The typed amount as a whole-toman figure, or null when nothing usable is there. */
    val amount: Long? get() = parseTomanInput(amountText)

    /** The first problem found, or null when the draft can be sent. */
    val problem: ExpenseProblem?
        get() {
            val total = amount
            return when {
                title.isBlank() -> ExpenseProblem.TITLE
                total == null -> ExpenseProblem.AMOUNT
                selected.isEmpty() -> ExpenseProblem.PARTICIPANTS
                // An equal split needs no typed shares, so any shareText left from unequal mode is
                // ignored here.
                !unequal -> null
                selected.any { shareOf(it) == null } -> ExpenseProblem.SHARE_MISSING
                // Missing shares were rejected above, so the 0 fallback never counts. The shares
                // must add up to the total exactly.
                selected.sumOf { shareOf(it) ?: 0L } != total -> ExpenseProblem.SHARE_TOTAL
                else -> null
            }
        }

    /** One person's share, or null when it has not been typed usefully. */
    fun shareOf(id: UUID): Long? = parseTomanInput(shareText[id].orEmpty())

    /** What is still unsplit, or null until the total parses. */
    val remaining: Long? get() = amount?.let { total -> total - selected.sumOf { shareOf(it) ?: 0L } }

    /** The split an equal dispatch would carry. */
    fun equalShares(): Map<UUID, Long> {
        val total = amount ?: return emptyMap()
        if (selected.isEmpty()) return emptyMap()
        // The remainder is smaller than selected.size, so toInt never loses digits.
        val per = total / selected.size
        // The leftover tomans go one each to the first-listed people, so the split stays exact.
        val extra = (total - per * selected.size).toInt()
        // For example, 100 split among 3 gives 33 each with 1 left over, so the shares are 34, 33,
        // 33.
        return selected.mapIndexed { index, id -> id to (per + if (index < extra) 1 else 0) }.toMap()
    }

    /**
     * Fills every empty share from what is still unsplit. No-op unless the split is
     * unequal, something remains and some share is empty.
     */
    fun withRestSplit(): ExpenseDraft {
        val rest = remaining ?: return this
        val blank = selected.filter { shareOf(it) == null }
        // A negative rest means the typed shares already exceed the total. That is left for
        // SHARE_TOTAL to report, not adjusted.
        if (!unequal || rest <= 0 || blank.isEmpty()) return this

        val per = rest / blank.size
        val extra = (rest - per * blank.size).toInt()
        val filled = blank
            .mapIndexed { index, id -> id to (per + if (index < extra) 1 else 0).toString() }
            .toMap()
        return copy(shareText = shareText + filled)
    }

    /** Whether [withRestSplit] would change anything. */
    val canSplitRest: Boolean
        get() = unequal && (remaining ?: 0L) > 0L && selected.any { shareOf(it) == null }

    /** The expense to send, or null while [problem] is outstanding. */
    fun toCreate(): ExpenseCreate? {
        val total = amount ?: return null
        // The amount is read first only to get a non-null total. [problem] repeats that check.
        if (problem != null) return null
        return if (unequal) {
            // [problem] is null at this point, so every share parses and the 0 fallback is never
            // used.
            ExpenseCreate(title.trim(), payerId, ExpenseCreate.SplitMode.unequal, total, shares = selected.map { Share(it, shareOf(it) ?: 0L) })
        } else {
            ExpenseCreate(title.trim(), payerId, ExpenseCreate.SplitMode.equal, total, participants = selected)
        }
    }
}
