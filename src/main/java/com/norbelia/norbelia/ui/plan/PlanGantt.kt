/*
 * Draws a plan card with a title, a hint and a share button above a grid that has one row per day
 * and four time-slot columns. Each day's items are filtered to those with a schedule label, then
 * packed into lanes by lanesFor so that items with overlapping slot ranges stack vertically.
 * DayRow places the bars and the dashed add cells by computed offsets inside a BoxWithConstraints.
 * Taps go out through onEdit with the item id, or through onAddAt with the day and slot, and none
 * of these composables keeps state of its own.
 */
package com.norbelia.norbelia.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.PlanItem
import com.norbelia.norbelia.data.plan.PlanData
import com.norbelia.norbelia.data.plan.SLOT_HOURS
import com.norbelia.norbelia.data.plan.SLOT_LABELS
import com.norbelia.norbelia.data.plan.asSchedule
import com.norbelia.norbelia.data.plan.scheduleLabel
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.dashedBorder
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/**
 * LAST_SLOT is the highest slot index, and item ends are clamped to it so a bar stops at the
 * fourth column. SLOT_COUNT is the number of columns and the size of each lane's occupancy array.
 */
private const val LAST_SLOT = 3
private const val SLOT_COUNT = 4

/**
 * SlotHeader reads this list by each label's position in SLOT_LABELS, so it needs at least as many
 * entries as SLOT_LABELS has, and so does SLOT_HOURS.
 */
private val slotIcons = listOf(
    R.drawable.ic_hs_slot_morning, R.drawable.ic_hs_slot_noon,
    R.drawable.ic_hs_slot_evening, R.drawable.ic_hs_slot_night,
)
/**
 * GRID_GAP serves both as the Arrangement spacing and inside the offset and width arithmetic, so
 * the positioned bars line up with the spaced rows and columns.
 */
private val GRID_GAP = 6.dp
private val BAR_HEIGHT = 44.dp
/**
 * The header spacer and the day label box share this width, which keeps the slot headers above
 * their columns.
 */
private val DAY_COLUMN = 44.dp

/** نمودار برنامه: جدول گانت روز × ۴ بازه + دکمهٔ به‌اشتراک‌گذاری. */
@Composable
fun PlanChart(
    data: PlanData,
    sharing: Boolean,
    onShare: () -> Unit,
    onAddAt: (dayIndex: Int, slot: Int) -> Unit,
    onEdit: (java.util.UUID) -> Unit,
) {
    val colors = HamsafarTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.card)
            .border(1.dp, colors.border, HamsafarShapes.card)
            .background(colors.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.plan_chart_title, data.lengthDays.toString().toPersianDigits()),
                    color = colors.text, fontWeight = FontWeight.Bold, style = HamsafarType.base)
                Text(stringResource(R.string.plan_chart_hint),
                    color = colors.muted, style = HamsafarType.caption)
            }
            // Sharing is offered only when the plan has items and no share is already running.
            ShareIconButton(enabled = data.items.isNotEmpty() && !sharing, onClick = onShare)
        }
        PlanGantt(data.lengthDays, data.items, onAddAt, onEdit)
    }
}

@Composable
private fun ShareIconButton(enabled: Boolean, onClick: () -> Unit) {
    val colors = HamsafarTheme.colors
    val description = stringResource(R.string.plan_share)
    // The icon has a null description, so the Box carries the accessible label. When disabled, the
    // button is dimmed to 40% and its click is switched off.
    Box(
        modifier = Modifier
            .size(38.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .border(1.dp, colors.border, CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = description }
            .testTag("plan_share"),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(R.drawable.ic_hs_chat_clouds), null, Modifier.size(18.dp), tint = colors.text)
    }
}

// ─── lanes ──────────────────────────────────────────────────────────────────

// هر مورد به نخستین ردیفی می‌رود که بازه‌هایش در آن آزاد است.
private fun lanesFor(items: List<PlanItem>): List<Placed> {
    // Packing is greedy first-fit: each lane is a BooleanArray of SLOT_COUNT flags marking taken
    // slots, and an item takes the lowest lane whose flags are all clear over its range.
    val lanes = ArrayList<BooleanArray>()
    val placed = ArrayList<Placed>()
    // Items are sorted by start, and among equal starts the longer one comes first. For example, A
    // spanning 0..2, B at 1 and C at 3 end up as A in lane 0, B in lane 1 (slot 1 is taken in lane
    // 0), and C back in lane 0.
    for (item in items.sortedWith(compareBy({ it.slotStart ?: 0 }, { -(it.slotEnd ?: 0) }))) {
        val start = item.slotStart ?: 0
        // A missing end makes the item a single slot, and an end past LAST_SLOT is cut to
        // LAST_SLOT.
        val end = minOf(item.slotEnd ?: start, LAST_SLOT)
        var lane = lanes.indexOfFirst { row -> (start..end).none { row[it] } }
        // When no existing lane fits, indexOfFirst returns -1 and a new empty lane is appended.
        if (lane == -1) { lanes.add(BooleanArray(SLOT_COUNT)); lane = lanes.lastIndex }
        for (s in start..end) lanes[lane][s] = true
        placed.add(Placed(item, lane))
    }
    return placed
}

/** شبکه: هر روز یک ردیف × ۴ بازهٔ زمانی. */
@Composable
private fun PlanGantt(
    days: Int,
    items: List<PlanItem>,
    onAddAt: (Int, Int) -> Unit,
    onEdit: (java.util.UUID) -> Unit,
) {
    val description = stringResource(R.string.plan_gantt)
    Column(
        modifier = Modifier
            .semantics { contentDescription = description }
            .testTag("plan_gantt"),
        verticalArrangement = Arrangement.spacedBy(GRID_GAP),
    ) {
        SlotHeader()
        // coerceAtLeast(0) means a negative day count draws only the header.
        for (d in 0 until days.coerceAtLeast(0)) {
            // Items without a schedule label are left out of the grid. The filter and lane packing
            // run again for every day on each composition.
            val lanes = lanesFor(items.filter { it.dayIndex == d && scheduleLabel(asSchedule(it)) != null })
            DayRow(d, lanes, onAddAt, onEdit)
        }
    }
}

@Composable
private fun SlotHeader() {
    val colors = HamsafarTheme.colors
    Row(horizontalArrangement = Arrangement.spacedBy(GRID_GAP), verticalAlignment = Alignment.Top) {
        Spacer(Modifier.width(DAY_COLUMN))
        SLOT_LABELS.forEachIndexed { i, label ->
            Column(
                modifier = Modifier.weight(1f).padding(bottom = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Icon(painterResource(slotIcons[i]), null, Modifier.size(20.dp), tint = colors.primary)
                Text(label, color = colors.text, fontWeight = FontWeight.Bold, style = HamsafarType.tab)
                Text(SLOT_HOURS[i], color = colors.muted, style = HamsafarType.tab.copy(fontSize = 10.sp))
            }
        }
    }
}

@Composable
private fun DayRow(day: Int, placed: List<Placed>, onAddAt: (Int, Int) -> Unit, onEdit: (java.util.UUID) -> Unit) {
    val colors = HamsafarTheme.colors
    // An empty day still gets one lane, because the null from maxOfOrNull becomes 0 and then 1.
    // With two lanes, the height is 44*2 + 6 = 94dp.
    val laneCount = (placed.maxOfOrNull { it.lane } ?: 0) + 1
    val rowHeight = BAR_HEIGHT * laneCount + GRID_GAP * (laneCount - 1)
    // Every slot that any bar covers, in any lane, counts as occupied. A slot that is free only in
    // some lanes therefore gets no add cell. Slot ranges use the same null and clamp rules as
    // lanesFor and GanttBar.
    val occupied = placed.flatMap { p -> (p.item.slotStart ?: 0).let { s -> s..minOf(p.item.slotEnd ?: s, LAST_SLOT) } }.toSet()
    Row(modifier = Modifier.height(rowHeight), horizontalArrangement = Arrangement.spacedBy(GRID_GAP), verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier.width(DAY_COLUMN).fillMaxHeight()
                .clip(HamsafarShapes.cell).background(colors.bg),
            contentAlignment = Alignment.Center,
        ) {
            Text(stringResource(R.string.plan_day, (day + 1).toString().toPersianDigits()),
                color = colors.text, fontWeight = FontWeight.Bold, style = HamsafarType.tab)
        }
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // The slot width is what remains after three gaps, split four ways. For example, 200dp
            // gives (200 - 18) / 4 = 45.5dp.
            val colWidth = (maxWidth - GRID_GAP * (SLOT_COUNT - 1)) / SLOT_COUNT
            // Bars and free cells all begin at the Box's top-start corner and are moved only by
            // offset. Free cells sit only in unoccupied slots, so they never overlap a bar.
            for (p in placed) GanttBar(p.item, p.lane, colWidth, onClick = { onEdit(p.item.id) })
            for (slot in 0 until SLOT_COUNT) {
                if (slot !in occupied) FreeCell(day, slot, colWidth, onClick = { onAddAt(day, slot) })
            }
        }
    }
}

@Composable
private fun FreeCell(day: Int, slot: Int, col: Dp, onClick: () -> Unit) {
    val colors = HamsafarTheme.colors
    // The accessible label gives the one-based day number in Persian digits together with the
    // slot's label.
    val description = stringResource(R.string.plan_add_cell, (day + 1).toString().toPersianDigits(), SLOT_LABELS[slot])
    Box(
        modifier = Modifier
            .offset(x = (col + GRID_GAP) * slot)
            .width(col).height(BAR_HEIGHT)
            .clip(HamsafarShapes.cell)
            .dashedBorder(colors.border, 10.dp, 1.5.dp)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description }
            .testTag("plan_cell_${day}_$slot"),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(R.drawable.ic_hs_add), null, Modifier.size(14.dp), tint = colors.borderStrong)
    }
}

@Composable
private fun GanttBar(item: PlanItem, lane: Int, col: Dp, onClick: () -> Unit) {
    val colors = HamsafarTheme.colors
    val start = item.slotStart ?: 0
    val end = minOf(item.slotEnd ?: start, LAST_SLOT)
    // The bar spans its slot count plus the gaps between those slots. Two slots at 45.5dp give
    // 97dp, and lane 1 is pushed down 44 + 6 = 50dp.
    val span = end - start + 1
    Row(
        modifier = Modifier
            .offset(x = (col + GRID_GAP) * start, y = (BAR_HEIGHT + GRID_GAP) * lane)
            .width(col * span + GRID_GAP * (span - 1))
            .height(BAR_HEIGHT)
            .clip(HamsafarShapes.cell)
            .background(colors.primaryTint)
            .clickable(onClick = onClick)
            .testTag("plan_bar_${item.id}"),
        verticalAlignment = Alignment.Top,
    ) {
        // This 3dp strip in the primary colour marks the bar's start edge, and the title is padded
        // after it.
        Box(Modifier.width(3.dp).fillMaxHeight().background(colors.primary))
        Text(item.title, modifier = Modifier.padding(horizontal = 8.dp).align(Alignment.CenterVertically),
            color = colors.primary, fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
            style = HamsafarType.tab)
    }
}
