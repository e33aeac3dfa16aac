/*
 * Renders a collapsible trip date-range picker on the Jalali calendar: a summary row toggles a
 * panel that holds month navigation, a weekday header and a day grid. The caller owns the range as
 * a start date plus an inclusive day count, and the picker reports edits only through onChange.
 * The end date is derived again on each recomposition. A tap travels from DayCell through DayGrid
 * and CalendarPanel to the onPick handler, where a local pickingEnd flag decides whether the tap
 * starts a new range or closes the current one. Expansion, the shown month and pickingEnd are
 * local remembered state that survive recomposition.
 */
package com.norbelia.norbelia.ui.trips

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.domain.formatDayMonth
import com.norbelia.norbelia.domain.fromJalali
import com.norbelia.norbelia.domain.jalaliMonthLength
import com.norbelia.norbelia.domain.jalaliMonthName
import com.norbelia.norbelia.domain.toJalali
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Sets the column count of the day grid and the divisor in its offset and row arithmetic.
 */
private const val DAYS_IN_WEEK = 7

/**
 * Header labels in grid column order. The list must hold exactly DAYS_IN_WEEK entries so that each
 * label lines up with a day column.
 */
private val WEEKDAYS = listOf("ش", "ی", "د", "س", "چ", "پ", "ج")

/**
 * A two-tap multi-day range picker in the Jalali calendar. Picking a date
 * starts a single-day range; picking a second date on or after it closes a span of up to
 * [maxDays] days inclusive. Past days are disabled. The chosen range lives in [start]
 * plus [lengthDays] (inclusive).
 */
@Composable
fun JalaliRangePicker(
    start: LocalDate,
    lengthDays: Int,
    onChange: (start: LocalDate, lengthDays: Int) -> Unit,
    modifier: Modifier = Modifier,
    maxDays: Int = MAX_TRIP_DAYS,
) {
    // Only the year and month of start seed the shown month. The day part is discarded.
    val (startYear, startMonth, _) = start.toJalali()
    var expanded by remember { mutableStateOf(false) }
    // Shown month starts at the trip start's month; the passenger can navigate away.
    var shownYear by remember { mutableIntStateOf(startYear) }
    // Both shown values are remembered without keys, so they keep their first value even when
    // start later changes through onChange.
    var shownMonth by remember { mutableIntStateOf(startMonth) }
    // After the first tap we wait for the range end; a second tap completes (or moves) it.
    var pickingEnd by remember { mutableStateOf(false) }
    // Remembered without keys, so "today" stays fixed for as long as the picker stays composed.
    val today = remember { LocalDate.now() }
    // Inclusive end: for example, a start of the 10th with lengthDays 3 gives the 12th, and
    // lengthDays 1 makes end equal to start.
    val end = start.plusDays((lengthDays - 1).toLong())

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        RangeSummary(
            start = start,
            end = end,
            days = lengthDays,
            open = expanded,
            onToggle = { expanded = !expanded },
        )
        // The panel is composed only while expanded. The shown month and pickingEnd live above it,
        // so they persist across collapse and reopen.
        if (expanded) {
            // onMonth only ever receives ±1 from MonthRow, and it wraps across years: month 12
            // plus one becomes month 1 of the next year, and month 1 minus one becomes month 12 of
            // the previous year. onPick ignores past dates, which DayCell already makes
            // unclickable.
            CalendarPanel(
                year = shownYear,
                month = shownMonth,
                start = start,
                end = end,
                today = today,
                pickingEnd = pickingEnd,
                onMonth = { delta ->
                    var m = shownMonth + delta
                    var y = shownYear
                    if (m < 1) { m = 12; y -= 1 } else if (m > 12) { m = 1; y += 1 }
                    shownMonth = m
                    shownYear = y
                },
                onPick = { picked ->
                    if (picked.isBefore(today)) return@CalendarPanel
                    if (pickingEnd && !picked.isBefore(start)) {
                        // Inclusive count from start to the tapped day: start on the 10th and a
                        // tap on the 14th give 4 + 1 = 5. A tap beyond maxDays is capped, so it
                        // yields a maximum-length range from start instead of being rejected.
                        val span = (ChronoUnit.DAYS.between(start, picked) + 1)
                            .toInt()
                            .coerceAtMost(maxDays)
                        // The second tap keeps start and changes only the length, then it resets
                        // to first-tap mode and collapses the panel.
                        onChange(start, span)
                        pickingEnd = false
                        expanded = false
                    } else {
                        // A first tap, or a second tap earlier than start, begins a new one-day
                        // range at the tapped day and waits for its end. An earlier day is never
                        // treated as the end.
                        onChange(picked, 1)
                        pickingEnd = true
                    }
                },
            )
        }
    }
}

/** A tappable row showing the chosen range and its length. */
@Composable
private fun RangeSummary(
    start: LocalDate,
    end: LocalDate,
    days: Int,
    open: Boolean,
    onToggle: () -> Unit,
) {
    val c = HamsafarTheme.colors
    // A one-day range shows a single date, and longer ranges fill the range_dates template with
    // both ends.
    val dates = if (days <= 1) start.formatDayMonth()
    else stringResource(R.string.range_dates, start.formatDayMonth(), end.formatDayMonth())
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(HamsafarShapes.control)
            .border(1.dp, c.border, HamsafarShapes.control)
            .clickable(onClick = onToggle)
            .padding(horizontal = 16.dp)
            .testTag("trip_start_date"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the summary text take all remaining width, which keeps the open/closed
        // glyph at the row's far edge.
        Text(
            text = stringResource(R.string.range_summary, dates, days.toString().toPersianDigits()),
            color = c.text,
            style = HamsafarType.body,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .weight(1f)
                .testTag("trip_length"),
        )
        // The glyph reflects only the open flag passed in by the caller.
        Text(text = if (open) "▴" else "▾", color = c.muted, style = HamsafarType.body)
    }
}

/**
 * Stacks month navigation, the weekday header and the day grid, and adds a hint line while the
 * picker waits for the range end.
 */
@Composable
private fun CalendarPanel(
    year: Int,
    month: Int,
    start: LocalDate,
    end: LocalDate,
    today: LocalDate,
    pickingEnd: Boolean,
    onMonth: (Int) -> Unit,
    onPick: (LocalDate) -> Unit,
) {
    val c = HamsafarTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.control)
            .border(1.dp, c.border, HamsafarShapes.control)
            .padding(12.dp)
            .testTag("jalali_picker"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MonthRow(year, month, onMonth)
        // Weekday header, laid out Saturday → Friday to match the grid below.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            WEEKDAYS.forEach { day ->
                Text(
                    text = day,
                    color = c.muted,
                    style = HamsafarType.caption,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 4.dp),
                )
            }
        }
        DayGrid(year, month, start, end, today, onPick)
        // The hint appears only between the first and second tap.
        if (pickingEnd) {
            Text(text = stringResource(R.string.range_pick_end), color = c.muted, style = HamsafarType.caption)
        }
    }
}

// Month navigation: "‹" → next month, "›" → previous (RTL).
@Composable
private fun MonthRow(year: Int, month: Int, onMonth: (Int) -> Unit) {
    val c = HamsafarTheme.colors
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        ArrowButton(text = "‹", label = stringResource(R.string.picker_next_month)) { onMonth(+1) }
        // The whole label passes through toPersianDigits, so the year's digits are shown as
        // Persian digits.
        Text(
            text = "${jalaliMonthName(month)} $year".toPersianDigits(),
            color = c.text,
            style = HamsafarType.body,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f),
        )
        ArrowButton(text = "›", label = stringResource(R.string.picker_previous_month)) { onMonth(-1) }
    }
}

/**
 * A 40dp circular tap target. The label serves both as the accessibility description and as the
 * test tag, so tests locate the arrows by the localized string.
 */
@Composable
private fun ArrowButton(text: String, label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = label }
            .testTag(label),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = HamsafarTheme.colors.text, style = HamsafarType.body)
    }
}

@Composable
private fun DayGrid(
    year: Int,
    month: Int,
    start: LocalDate,
    end: LocalDate,
    today: LocalDate,
    onPick: (LocalDate) -> Unit,
) {
    val firstOfMonth = fromJalali(year, month, 1)
    // 0 = Saturday … 6 = Friday.
    val startOffset = (firstOfMonth.dayOfWeek.value + 1) % DAYS_IN_WEEK
    val monthLength = jalaliMonthLength(year, month)
    // Ceiling division of leading blanks plus days: an offset of 5 with 31 days gives (5 + 31 + 6)
    // / 7 = 6 rows.
    val rows = (startOffset + monthLength + DAYS_IN_WEEK - 1) / DAYS_IN_WEEK
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        repeat(rows) { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(DAYS_IN_WEEK) { col ->
                    val day = row * DAYS_IN_WEEK + col - startOffset + 1
                    if (day !in 1..monthLength) {
                        // An empty spacer with the same weight and height keeps the columns
                        // aligned with the header and the filled cells.
                        Box(modifier = Modifier
                            .weight(1f)
                            .height(40.dp))
                    } else {
                        val date = fromJalali(year, month, day)
                        val past = date.isBefore(today)
                        // With a one-day range, start and end are the same date, so exactly one
                        // cell is an edge.
                        val isEdge = date == start || date == end
                        // Both bounds are inclusive, so edge cells also count as in range.
                        val inRange = !date.isBefore(start) && !date.isAfter(end)
                        // Passing this RowScope lets DayCell apply the row-only weight modifier.
                        DayCell(
                            scope = this,
                            day = day,
                            past = past,
                            edge = isEdge,
                            inRange = inRange,
                            onClick = { onPick(date) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DayCell(
    scope: RowScope,
    day: Int,
    past: Boolean,
    edge: Boolean,
    inRange: Boolean,
    onClick: () -> Unit,
) {
    val c = HamsafarTheme.colors
    // Checks run in order, so past wins over edge and edge wins over in-range: a past day inside
    // the range still shows the plain surface, not a highlight.
    val bg = when {
        past -> c.surface
        edge -> c.primary
        inRange -> c.primary.copy(alpha = 0.15f)
        else -> c.surface
    }
    val fg = when {
        // Edge text uses onPrimary to stand out against the primary background, but only when the
        // day is not past. A past edge keeps the plain surface and therefore muted text.
        edge && !past -> c.onPrimary
        past -> c.muted
        else -> c.text
    }
    with(scope) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .alpha(if (past) 0.4f else 1f)
                .clip(HamsafarShapes.cell)
                .background(bg)
                .clickable(enabled = !past, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = day.toString().toPersianDigits(),
                color = fg,
                style = HamsafarType.body,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
