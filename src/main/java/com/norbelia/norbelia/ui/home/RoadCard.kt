/*
 * Renders the home screen's trip card from a Trip, its members and its plan items. RoadCard asks
 * tripPhase for the current phase and turns it into a target fraction along the route. It animates
 * that fraction, and RoadDrawing uses it to place the car on a Canvas scaled from route units. A
 * title row with member avatars and an optional meet line sit at the top. In the countdown phase
 * BeforeTrip shows a dated plan preview; in the during and done phases the road drawing is shown,
 * and the during phase also lists upcoming plan items through RoadPlan, which shares the same
 * sorting, day grouping and PlanRow layout.
 */
package com.norbelia.norbelia.ui.home

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.PlanItem
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.domain.RoutePoint
import com.norbelia.norbelia.domain.ROUTE_HEIGHT
import com.norbelia.norbelia.domain.ROUTE_SEGMENTS
import com.norbelia.norbelia.domain.ROUTE_WIDTH
import com.norbelia.norbelia.domain.TripPhase
import com.norbelia.norbelia.domain.jalaliMonthName
import com.norbelia.norbelia.domain.meetTimeLabel
import com.norbelia.norbelia.domain.routePoint
import com.norbelia.norbelia.domain.stopTs
import com.norbelia.norbelia.domain.toJalali
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.domain.tripPhase
import com.norbelia.norbelia.ui.common.MemberAvatar
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import java.time.LocalDate

// The Home screen's road card: a route drawing with a car driven along it by
// the trip phase. Before the trip it shows a countdown and a plan preview.
private const val DRIVE_MS = 3600
/**
 * Both plan lists pass this to take() on day groups, so it limits how many days are shown, not how
 * many items: three groups may hold any number of titles.
 */
private const val BEFORE_TRIP_ITEMS = 3
/**
 * Avatars shows at most this many chips; any further members are counted in one "+n" chip.
 */
private const val MAX_AVATARS = 4

/**
 * Ease-out cubic, 1 − (1 − f)³, so movement starts fast and slows to a stop. For f = 0.5, rest =
 * 0.5, its cube is 0.125 and the result is 0.875.
 */
private val EaseOutCubic = Easing { fraction ->
    val rest = 1f - fraction
    1f - rest * rest * rest
}

/**
 * Lays out the title row and the optional meet row, then the branch for the current phase. The
 * phase, the stop positions and the animated drive fraction are all computed here and handed down,
 * so the child composables hold no trip logic of their own.
 */
@Composable
fun RoadCard(
    trip: Trip,
    members: List<Member>,
    modifier: Modifier = Modifier,
    plan: List<PlanItem> = emptyList(),
    onMembers: () -> Unit = {},
    onOpenPlan: () -> Unit = {},
) {
    // The date is captured once and kept across recompositions, so the phase is worked out against
    // the day the card first entered composition.
    val today = remember { LocalDate.now() }
    val phase = tripPhase(trip.createdAt, trip.startDate, trip.lengthDays, today)
    // During the trip, the phase's own total sets the number of stops; in the other phases the
    // trip's lengthDays is used.
    val total = (phase as? TripPhase.During)?.total ?: trip.lengthDays
    // Gives one route fraction per day. RoadDrawing draws a dot at each one, and the during phase
    // uses one as the car's target.
    val stops = stopTs(total)
    // "day n has planned items" markers: an item lands on day `dayIndex + 1`.
    val planDays = plan.mapNotNull { it.dayIndex }.toSet()

    // Sets the car's target fraction along the road. In the countdown phase it is the countdown
    // progress. During the trip it is the stop for the 1-based day, so phase.day must lie in
    // 1..stops.size or the index throws. When the trip is done it is the road's end.
    val targetDrive = when (phase) {
        is TripPhase.Countdown -> phase.progress
        is TripPhase.During -> stops[phase.day - 1]
        TripPhase.Done -> 1f
    }
    // Whenever targetDrive changes, the value animates from where it is to the new target rather
    // than jumping.
    val drive by animateFloatAsState(
        targetValue = targetDrive,
        // Ease-out-cubic over 3.6s.
        animationSpec = tween(DRIVE_MS, easing = EaseOutCubic),
        label = "road drive",
    )

    val colors = HamsafarTheme.colors
    // CardShape is used for both the clip and the border, so background and outline follow the
    // same 24dp corners. The padding comes after both, so it insets the content and not the
    // border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(colors.surface)
            .border(1.dp, colors.border, CardShape)
            .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 8.dp)
            .testTag("road_card"),
    ) {
        // Hero-left stat | hero-right avatars.
        RoadTitle(phase = phase, members = members, onMembersClick = onMembers)

        // Meet row — hidden entirely when neither a label nor a time is set.
        val meetLabel = trip.meetLabel?.takeIf { it.isNotBlank() }
        // A blank label counts as absent, but a non-null time alone is enough to show the row.
        if (meetLabel != null || trip.meetTime != null) {
            MeetRow(label = meetLabel, time = trip.meetTime)
        }

        // The countdown phase replaces the road drawing with the plan preview. Every other phase
        // draws the road, and only the during phase adds the plan list under it.
        when (phase) {
            is TripPhase.Countdown -> BeforeTrip(trip, plan, onOpenPlan)
            else -> {
                Spacer(Modifier.height(2.dp))
                // The raw phase and stops go down along with the animated drive. Dot colours
                // follow the phase at once, while the car and the progress line move with the
                // animation.
                RoadDrawing(drive = drive, phase = phase, stops = stops, planDays = planDays)
                // "Today" + "<dest> · <day month>".
                Row(
                    modifier = Modifier.fillMaxWidth().offset(y = (-4).dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = stringResource(R.string.road_today),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The same destination and date string that BeforeTrip shows in the countdown
                    // phase.
                    Text(
                        text = "${trip.destination} · ${startDayMonth(trip.startDate)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The 1-based day becomes a 0-based index, matching PlanItem.dayIndex, so today's
                // items get the "today" badge.
                if (phase is TripPhase.During) {
                    RoadPlan(plan, phase.day - 1, onOpenPlan)
                }
            }
        }
    }
}

/**
 * Builds the headline for each phase from string resources, with numbers in Persian digits. The
 * primary colour and 26sp size mark the number, and the 20sp ink colour marks the words around it.
 */
@Composable
private fun RoadTitle(phase: TripPhase, members: List<Member>, onMembersClick: () -> Unit) {
    val primary = HamsafarTheme.colors.primary
    val ink = HamsafarTheme.colors.text
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        when (phase) {
            is TripPhase.Countdown -> {
                // Number (primary) + "to go" (ink).
                Text(
                    text = phase.daysLeft.toString().toPersianDigits(),
                    color = primary, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
                )
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.road_to_go), color = ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            }
            is TripPhase.During -> {
                Text(stringResource(R.string.road_day_label), color = ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.width(6.dp))
                Text("${phase.day}".toPersianDigits(), color = primary, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.width(6.dp))
                Text("${stringResource(R.string.road_of)} ${phase.total.toString().toPersianDigits()}", color = ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            }
            TripPhase.Done -> {
                Text(stringResource(R.string.road_finished), color = ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        // The weighted spacer takes up the leftover width, pushing the avatars to the far end of
        // the row whatever the headline's length.
        Spacer(Modifier.weight(1f))
        Avatars(members, onClick = onMembersClick)
    }
}

/** Up to four 28dp member chips; overflow as a `+n` chip; tap → onClick. */
@Composable
private fun Avatars(members: List<Member>, onClick: () -> Unit) {
    // With no members, nothing is drawn, so there is no tap target for onMembers either.
    if (members.isEmpty()) return
    val shown = members.take(MAX_AVATARS)
    // For example, 6 members give 4 chips and overflow = 2, which is shown as "+۲".
    val overflow = members.size - shown.size
    Row(
        modifier = Modifier
            .clickable { onClick() }
            .testTag("road_avatars"),
        verticalAlignment = Alignment.Top,
    ) {
        shown.forEachIndexed { i, m ->
            val name = m.username ?: ""
            // The username is used unless it is null or blank, in which case displayName is used.
            // Only the first character goes into the chip, with "،" as the fallback when the
            // chosen label is empty.
            val label = name.ifBlank { m.displayName }
            // colorIndex is the position in the list, so a member's chip colour can change if the
            // member order changes.
            MemberAvatar(
                uploadId = m.avatarUploadId,
                initial = label.take(1).ifEmpty { "،" },
                colorIndex = i,
                size = 28.dp,
                ring = true,
            )
        }
        if (overflow > 0) {
            // Same 28dp size as the member chips. The 2dp border in the card's surface colour
            // gives the overflow chip the same separated look as ringed avatars.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(HamsafarTheme.colors.surface2)
                    .border(2.dp, HamsafarTheme.colors.surface, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "+${overflow.toString().toPersianDigits()}",
                    color = HamsafarTheme.colors.text, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Draws in the route's own coordinate space. The road layers come first, then the stop dots (only
 * during the trip), then the destination marker and flag, and the car last, so each later layer
 * paints over the earlier ones.
 */
@Composable
private fun RoadDrawing(drive: Float, phase: TripPhase, stops: List<Float>, planDays: Set<Int>) {
    // Resolve theme colors in the @Composable scope and capture them — the
    // `Canvas` draw lambda is not @Composable.
    val track = MaterialTheme.colorScheme.outline
    val sep = MaterialTheme.colorScheme.surface
    val primary = MaterialTheme.colorScheme.primary
    val addTint = MaterialTheme.colorScheme.tertiary
    val dash = MaterialTheme.colorScheme.onSurface
    val headlight = Color(0xFFF7C948)
    // The road geometry depends only on ROUTE_SEGMENTS, so it is built once and reused on every
    // frame.
    val road = remember { roadPath() }
    // −1 leaves every stop dot in the track colour outside the during phase; the dots are only
    // drawn during the trip anyway.
    val currentIdx = if (phase is TripPhase.During) phase.day - 1 else -1
    // Recomputed on every recomposition driven by the animated drive, so the car's position and
    // angle follow the animation.
    val pt = routePoint(drive)

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(ROUTE_WIDTH / ROUTE_HEIGHT),
    ) {
        // Map the 326×64 viewBox onto the canvas.
        val s = size.width / ROUTE_WIDTH
        // Scaling uniformly from the origin lets all the coordinates below be written in route
        // units. The aspectRatio above keeps the height in step, so nothing is distorted.
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            // The road is drawn in three layers: a wide track, then a thin dashed centre line (4
            // units on, 6 off) in the surface colour, then the travelled part in primary colour on
            // top.
            drawPath(road, track, style = Stroke(width = 7f, cap = StrokeCap.Round))
            drawPath(road, sep, style = Stroke(width = 1.6f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 6f))))
            drawPath(partialRoad(road, drive), primary, style = Stroke(width = 3f, cap = StrokeCap.Round))

            if (phase is TripPhase.During) {
                // Each stop dot is filled primary for days up to and including today and
                // track-coloured after that. It then gets a surface-coloured ring so it stands out
                // from the road beneath it.
                stops.forEachIndexed { i, t ->
                    val p = routePoint(t)
                    drawCircle(
                        color = if (i <= currentIdx) primary else track,
                        radius = 3.5f, center = Offset(p.x, p.y),
                    )
                    drawCircle(color = sep, radius = 3.5f, center = Offset(p.x, p.y), style = Stroke(width = 2f))
                    // planDays holds 0-based day indexes, the same as i, so a day with plan items
                    // gets a small tertiary dot 10 units above its stop.
                    if (i in planDays) drawCircle(color = addTint, radius = 2.6f, center = Offset(p.x, p.y - 10f))
                }
            }

            // A ringed circle at a fixed route position marks the destination end of the road.
            drawCircle(color = sep, radius = 5f, center = Offset(314f, 40f))
            drawCircle(color = primary, radius = 5f, center = Offset(314f, 40f), style = Stroke(width = 2.4f))
            // The flagpole's top is at (12, 8), the same point where flagPath starts, so the
            // pennant hangs from the pole.
            drawLine(dash, Offset(12f, 26f), Offset(12f, 8f), strokeWidth = 1.8f, cap = StrokeCap.Round)
            drawPath(flagPath(), addTint)

            // Drawn last so the car covers the road, the dots and the markers beneath it.
            drawCar(pt, addTint, dash, sep, headlight)
        }
    }
}

/**
 * Joins ROUTE_SEGMENTS into one continuous cubic path. Only the first segment's start point is
 * used, with moveTo; each later segment starts from the previous end. After its start point, each
 * segment needs at least three points (two control points and an end), or the destructuring
 * throws.
 */
private fun roadPath(): Path {
    val p = Path()
    ROUTE_SEGMENTS.forEachIndexed { i, seg ->
        val first = seg[0]
        if (i == 0) p.moveTo(first.first.toFloat(), first.second.toFloat())
        val (c1, c2, end) = seg.drop(1)
        p.cubicTo(
            c1.first.toFloat(), c1.second.toFloat(),
            c2.first.toFloat(), c2.second.toFloat(),
            end.first.toFloat(), end.second.toFloat(),
        )
    }
    return p
}

/** The portion of the road drawn so far. */
private fun partialRoad(road: Path, t: Float): Path {
    // The path is measured as an open contour, so its length is the road's length, with no closing
    // edge back to the start.
    val measure = PathMeasure().apply { setPath(road, false) }
    val out = Path()
    // Keeps the first t of the road's length: with a length of 400 and t = 0.25, the first 100
    // units. t is clamped to 0..1, so t = 0 gives an empty path and values above 1 give the whole
    // road.
    measure.getSegment(0f, measure.length * t.coerceIn(0f, 1f), out, true)
    return out
}

/**
 * A pennant 11 units wide and 6.4 tall, with a notch cut into its free end at x = 20.
 */
private fun flagPath(): Path = Path().apply {
    // M12 8 h11 l-3 3.2 3 3.2 h-11 z
    moveTo(12f, 8f); lineTo(23f, 8f); lineTo(20f, 11.2f); lineTo(23f, 14.4f); lineTo(12f, 14.4f); close()
}

/** The car — a 30×28 box centred on the route point, rotated along the tangent. */
private fun DrawScope.drawCar(pt: RoutePoint, body: Color, wheel: Color, glass: Color, lamp: Color) {
    // The steps move the origin to the route point and turn it by the point's angle. Scaling both
    // axes by −1 amounts to a 180° turn. The last step shifts by half the box, so its centre (15,
    // 14) sits exactly on the point.
    withTransform({
        translate(pt.x, pt.y)
        rotate(pt.angle, Offset.Zero)
        // Flip both axes, then centre the 30×28 box on the point.
        scale(-1f, -1f, Offset.Zero)
        translate(-15f, -14f)
    }) {
        // The body outline in box units: a flat bottom at y = 13, a low bonnet and boot, and a
        // raised cabin between x ≈ 9 and 25.6.
        drawPath(Path().apply {
            moveTo(2f, 12.5f)
            quadraticTo(2f, 8.3f, 5.5f, 8.3f)
            lineTo(9f, 8.3f)
            lineTo(12f, 4.6f)
            quadraticTo(13f, 3.6f, 15f, 3.6f)
            lineTo(20f, 3.6f)
            quadraticTo(22f, 3.6f, 23.4f, 5.6f)
            lineTo(25.6f, 8.4f)
            quadraticTo(28f, 8.8f, 28f, 11.6f)
            lineTo(28f, 13f)
            lineTo(2f, 13f)
            close()
        }, body)
        drawPath(Path().apply {
            moveTo(12.9f, 8.2f); lineTo(15.1f, 5.3f); lineTo(19.5f, 5.3f); lineTo(21.6f, 8.2f); close()
        }, glass)
        // The wheels are centred at y = 13.4, just below the body's bottom edge, so they stick out
        // under it.
        drawCircle(color = wheel, radius = 2.7f, center = Offset(8.6f, 13.4f))
        drawCircle(color = wheel, radius = 2.7f, center = Offset(21.8f, 13.4f))
        // Headlight.
        drawCircle(color = lamp, radius = 1f, center = Offset(27f, 10.4f))
    }
}

/** "۷ اردیبهشت" — Jalali day + month name. */
private fun startDayMonth(start: LocalDate): String {
    // toJalali gives year, month and day; the year is dropped, and the day is written in Persian
    // digits before the month name.
    val (_, m, d) = toJalali(start)
    return "${d.toString().toPersianDigits()} ${jalaliMonthName(m)}"
}

// ── Before the trip: the preview timeline next to the countdown ─────────

@Composable
/** Dest · date, then up to three plan groups or the plan nudge — never both. */
private fun BeforeTrip(trip: Trip, plan: List<PlanItem>, onOpenPlan: () -> Unit) {
    // Shows the destination and date line, then either day-grouped plan rows with the follow-up
    // counts, or a single tappable nudge row that opens the plan.
    val colors = HamsafarTheme.colors
    // Dated items, by day then slot start, grouped by day.
    val ordered = plan
        .filter { it.dayIndex != null }
        .sortedWith(compareBy({ it.dayIndex }, { it.slotStart ?: 0 }))
    // Example: items on days 0, 0, 1, 2 and 5 give groups for days 0, 1 and 2 holding 4 items. The
    // item on day 5 is not shown but is counted in hidden.
    val groups = ordered.groupedByDay().take(BEFORE_TRIP_ITEMS)
    // Undated items never appear in the rows; this count of them goes to PlanMoreLines along with
    // hidden.
    val extra = plan.count { it.dayIndex == null }
    val hidden = ordered.size - groups.sumOf { it.second.size }

    // Dest + date on their own line.
    Text(
        text = "${trip.destination} · ${startDayMonth(trip.startDate)}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 8.dp),
    )
    // The grouped rows are shown only when there is at least one dated item. A plan whose items
    // are all undated falls through to the nudge.
    if (groups.isNotEmpty()) {
        Column(
            modifier = Modifier.padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Day indexes are 0-based, so the badge shows day + 1: index 0 reads as day ۱.
            groups.forEach { (day, titles) ->
                PlanRow(stringResource(R.string.road_plan_day, (day + 1).toString().toPersianDigits()), titles.joinToString(" · "))
            }
            PlanMoreLines(hidden, extra, onOpenPlan)
        }
    } else {
        // Empty or date-less plans nudge instead of a count.
        Row(Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .clip(HamsafarShapes.chip)
                .background(colors.bg)
                .clickable(onClick = onOpenPlan)
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .testTag("road_plan_nudge"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The nudge wording depends on whether the plan has any items: with items (all
            // undated, if we got here) it shows the assign message, and with no items the general
            // one.
            Text(
                if (plan.isNotEmpty()) stringResource(R.string.road_plan_nudge_assign)
                else stringResource(R.string.road_plan_nudge),
                Modifier.weight(1f), color = colors.primary,
                fontWeight = FontWeight.Bold, style = HamsafarType.label,
            )
            Text("›", color = colors.primary)
        }
    }
    // Bottom spacing that is added in both branches.
    Spacer(Modifier.height(8.dp))
}

/** The "when/where we meet" line — pin icon · label bold · time bold. */
@Composable
private fun MeetRow(label: String?, time: String?) {
    // Builds a single text line in which only the label and the time are bold. Each of them has
    // its own prefix, and the time's prefix depends on whether a label comes before it.
    val colors = HamsafarTheme.colors
    val bold = SpanStyle(color = colors.text, fontWeight = FontWeight.Bold)
    Row(
        modifier = Modifier
            .padding(top = 8.dp)
            .testTag("road_meet"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_hs_pin), contentDescription = null,
            modifier = Modifier.size(13.dp), tint = colors.muted,
        )
        Text(
            text = buildAnnotatedString {
                // Label and time give "prefix label · time-prefix time"; a label alone ends after
                // the label, with no separator.
                if (label != null) {
                    append(stringResource(R.string.road_meet_prefix) + " ")
                    withStyle(bold) { append(label) }
                    if (time != null) append(" · ")
                }
                if (time != null) {
                    // A time without a label uses the standalone time prefix, so the line still
                    // reads as a full phrase.
                    append(
                        (if (label != null) stringResource(R.string.road_meet_time)
                         else stringResource(R.string.road_meet_time_alone)) + " ",
                    )
                    // The raw time string is shown after meetTimeLabel formats it.
                    withStyle(bold) { append(meetTimeLabel(time)) }
                }
            },
            color = colors.muted, style = HamsafarType.label,
        )
    }
}

/** Items merged by day: day index + item titles, in first-seen day order. */
private fun List<PlanItem>.groupedByDay(): List<Pair<Int, List<String>>> =
    groupBy { it.dayIndex ?: 0 }.map { (day, items) -> day to items.map { it.title } }

/** One day-grouped plan line: day badge · titles joined with ·. */
@Composable
private fun PlanRow(badge: String, body: String) {
    // Day-grouped rows have a pill badge and a single line of titles that is cut with an ellipsis
    // when the titles do not fit.
    val colors = HamsafarTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.chip)
            .background(colors.bg)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // RoundedCornerShape(50) rounds by 50 percent, giving the badge fully rounded ends at any
        // width.
        Text(
            badge,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(colors.primaryTint)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            color = colors.primary, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
        )
        // Weighted so the titles fill the space after the badge and are cut there rather than
        // pushing the row wider.
        Text(
            body, Modifier.weight(1f), color = colors.text,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = HamsafarType.label,
        )
    }
}

// ── During the trip: the today-grouped plan timeline ─────────
@Composable
private fun RoadPlan(plan: List<PlanItem>, todayIdx: Int, onOpenPlan: () -> Unit) {
    // Keeps items from today onward. A null dayIndex becomes −1, so undated items are dropped
    // whenever todayIdx is 0 or more.
    val upcoming = plan
        .filter { (it.dayIndex ?: -1) >= todayIdx }
        .sortedWith(compareBy({ it.dayIndex }, { it.slotStart ?: 0 }))
    // Returning here also skips PlanMoreLines, so undated items alone show nothing during the
    // trip.
    if (upcoming.isEmpty()) return // nothing planned from today on
    // The input is sorted, and groupBy keeps keys in first-seen order, so the groups run in
    // ascending day order. Only the first three upcoming days are shown.
    val groups = upcoming.groupedByDay().take(BEFORE_TRIP_ITEMS)
    val hidden = upcoming.size - groups.sumOf { it.second.size }
    val extra = plan.count { it.dayIndex == null }

    Column(
        modifier = Modifier
            .padding(top = 8.dp, bottom = 4.dp)
            .testTag("road_plan"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Example: with todayIdx = 2 and items on days 1, 2 and 4, day 1 is filtered out, day 2 is
        // badged "today" and day 4 is badged as day ۵.
        groups.forEach { (day, titles) ->
            val badge = if (day == todayIdx) stringResource(R.string.road_today)
                else stringResource(R.string.road_plan_day, (day + 1).toString().toPersianDigits())
            PlanRow(badge, titles.joinToString(" · "))
        }
        PlanMoreLines(hidden, extra, onOpenPlan)
    }
}

/**
 * Shared by the card's clip and border so the two stay the same shape.
 */
private val CardShape = RoundedCornerShape(24.dp)
