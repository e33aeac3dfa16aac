package com.norbelia.norbelia.data.plan

import com.norbelia.norbelia.domain.toPersianDigits
import kotlin.math.max
import kotlin.math.min

/**
 * Schedule projection of a plan item: its title plus optional day and slot.
 */
data class PlanSchedule(
    val title: String,
    val dayIndex: Int?,
    val slotStart: Int?,
    val slotEnd: Int?,
)

// ─── Tiny domain-free helpers ────────────────────────────

/** Names of the four day slots, indexed by slot number. */
val SLOT_LABELS = listOf("صبح", "ظهر", "عصر", "شب")

/** Hour spans of the four day slots, in Persian digits. */
val SLOT_HOURS = listOf("۶ تا ۱۲", "۱۲ تا ۱۶", "۱۶ تا ۲۰", "۲۰ تا ۲۴")

/**
 * Human label for a schedule: "روز ۳ · عصر" or "روز ۳ · صبح تا ظهر".
 * Null when the item carries no usable time.
 */
fun scheduleLabel(item: PlanSchedule): String? {
    // dayIndex is zero-based and shown one-based. A slot outside 0..3 yields null, so such an item
    // counts as untimed everywhere below.
    val d = item.dayIndex ?: return null
    val s = item.slotStart ?: return null
    val e = item.slotEnd ?: return null
    val a = SLOT_LABELS.getOrNull(s) ?: return null
    val b = SLOT_LABELS.getOrNull(e) ?: return null
    val range = if (a == b) a else "$a تا $b"
    return "روز ${(d + 1).toString().toPersianDigits()} · $range"
}

@JvmName("scheduleLabelOf")
fun PlanSchedule.scheduleLabel(): String? = scheduleLabel(this)

/** Untimed items first, then timed items chronologically (day, then morning→night). */
fun <T> displayOrder(items: List<T>, scheduleOf: (T) -> PlanSchedule): List<T> {
    val (timed, untimed) = items.partition { scheduleLabel(scheduleOf(it)) != null }
    // Timed items always have non-null day and slot, so the 0 fallbacks never apply. The sort
    // ignores slotEnd and is stable, so ties keep input order.
    val sortedTimed = timed.sortedWith(
        compareBy({ scheduleOf(it).dayIndex ?: 0 }, { scheduleOf(it).slotStart ?: 0 }),
    )
    return untimed + sortedTimed
}

/** Chat-friendly summary of the plan: timed items in order, then untimed ones. */
fun planSummary(items: List<PlanSchedule>): String {
    // Same split as displayOrder, but untimed items go last here rather than first.
    val (timed, untimed) = items.partition { scheduleLabel(it) != null }
    val lines = mutableListOf("برنامه‌ی سفر:")
    timed
        .sortedWith(compareBy({ it.dayIndex ?: 0 }, { it.slotStart ?: 0 }))
        .forEach { lines += "- ${scheduleLabel(it)}: ${it.title}" }
    untimed.forEach { lines += "- ${it.title} (بدون زمان)" }
    return lines.joinToString("\n")
}

/**
 * Pull-up suggestions by destination. An empty list means there are no
 * suggestions for that destination.
 */
fun suggestionsFor(destination: String?): List<String> = when (destination) {
    "شیراز" -> listOf("حافظیه", "ارگ کریم‌خان", "تخت جمشید")
    else -> emptyList()
}

// ─── Slot-range tapping ──────────────────────

/** Tap across the 4-slot row: extends or contracts the range from either end; a single-slot selection stays as it is. */
fun toggleSlot(range: SlotRange, tapped: Int): SlotRange {
    val s = range.start
    val e = range.end
    if (s == null || e == null) return SlotRange(tapped, tapped) // first tap
    return when {
        tapped < s -> SlotRange(tapped, e)                        // extend left edge
        tapped > e -> SlotRange(s, tapped)                        // extend right edge
        // tapped inside [s,e]
        s == e -> range                        // single-slot selection stays
        tapped == s -> SlotRange(s + 1, e)                        // trim contraction
        tapped == e -> SlotRange(s, e - 1)
        else -> SlotRange(s, tapped)                              // interior -> treat as right edge
    }
}

/**
 * Tap to select slots. An empty range selects the tapped slot; with a single
 * selected slot, tapping it clears the selection and tapping another spans
 * both; with a wider range, the tap starts a new single-slot selection.
 */
fun tapSlot(range: SlotRange, tapped: Int): SlotRange {
    val s = range.start
    val e = range.end
    return when {
        s == null || e == null -> SlotRange(tapped, tapped)
        s == e && tapped == s -> SlotRange(null, null)        // clear
        // Example: slot 2 selected, tap 0 gives 0..2.
        s == e -> SlotRange(min(s, tapped), max(s, tapped))   // span from the selected slot to the tapped one
        else -> SlotRange(tapped, tapped)
    }
}
