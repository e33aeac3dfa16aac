/*
 * Renders a closed poll as a card that can play a one-time fold: the option bars shrink to the
 * winner, then give way to a result row with a check drawn stroke by stroke and, for a sole
 * winner, an add-to-plan action or its confirmation. DecidedPollCard owns the check's Animatable,
 * and rememberFoldStage moves it and the fold stage on a fixed timeline. Both are then read to
 * pick which bars stay, the question's size and when the result row appears. soleWinner decides
 * which option survives the fold, and DecisionRow and CheckDraw build the settled view.
 */
package com.norbelia.norbelia.ui.polls

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.Poll
import com.norbelia.norbelia.data.api.models.PollOption
import com.norbelia.norbelia.data.api.models.PollResult
import com.norbelia.norbelia.data.polls.pollPercent
import com.norbelia.norbelia.domain.formatDayMonth
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.rememberMotionEnabled
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import kotlinx.coroutines.delay

/**
 * Shared by the clip and the border so the background and the outline follow the same outline.
 */
private val CardShape = HamsafarShapes.card

/** When the losers fold away and when the fold is done, counted from its start. */
private const val FOLD_LOSERS_MS = 500L
/**
 * The fold is done 1000 ms after it starts, which is 500 ms after the losers go.
 */
private const val FOLD_DONE_MS = 1000L

/** How long the check takes to draw in. */
private const val CHECK_MS = 800

/** The share the check's circle takes before its legs start. */
private const val CIRCLE_SHARE = 0.6f

/** The share of the check's legs that the first leg takes. */
private const val FIRST_LEG_SHARE = 0.33f

/** The question's font size before and after the fold. */
private const val QUESTION_BIG = 16f
private const val QUESTION_SMALL = 13f
/**
 * The length of the question's shrink, the losers' exit and the result row's entrance.
 */
private const val FOLD_ANIM_MS = 450

/** A decided poll.
 *
 *  When [playFold] is set and motion is enabled, the losing options fold away first,
 *  then the whole list gives way to the decision row with a drawn check and the
 *  add-to-plan action. */
@Composable
fun DecidedPollCard(
    poll: Poll,
    members: List<Member>,
    /** Whether the fold animation should play. */
    playFold: Boolean,
    onFolded: () -> Unit,
    onAddToPlan: (String) -> Unit = {},
    /** The poll's winner is already in the plan. */
    added: Boolean = false,
    adding: Boolean = false,
) {
    val colors = HamsafarTheme.colors
    val motionEnabled = rememberMotionEnabled()

    // Without motion the card starts in its settled state, check included.
    val animate = playFold && motionEnabled
    // Starts at 1 when nothing animates, so CheckDraw shows the finished check at once. Otherwise
    // it starts at 0 and rememberFoldStage drives it to 1 only after the fold is done.
    val settled = remember { Animatable(if (animate) 0f else 1f) }
    val stage = rememberFoldStage(poll, playFold, animate, onFolded, settled)

    // Is 0 for a poll with no options, and the leading test below also requires votesMax > 0, so a
    // poll with no votes highlights no bar.
    val votesMax = poll.options.maxOfOrNull { it.votes } ?: 0

    // The question shrinks once the fold is done.
    val decided = stage == FoldStage.Done
    // Runs from 16 to 13 sp over 450 ms once the stage reaches Done. Without motion the stage
    // starts at Done, so it starts at 13.
    val questionSize by animateFloatAsState(
        targetValue = if (decided) QUESTION_SMALL else QUESTION_BIG,
        animationSpec = tween(durationMillis = FOLD_ANIM_MS),
        label = "q",
    )

    // Only a sole top option counts as the winner; ties leave none.
    val winner = soleWinner(poll)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(colors.surface)
            .border(1.dp, colors.border, CardShape)
            .padding(horizontal = 18.dp, vertical = 16.dp)
            .testTag("poll_decided"),
    ) {
        Text(
            text = poll.question,
            style = HamsafarType.body.copy(fontSize = questionSize.sp),
            color = if (decided) colors.muted else colors.text,
            fontWeight = if (decided) FontWeight.Bold else FontWeight.ExtraBold,
        )

        // Option bars: the losers fold away first, then the whole list once the fold is done.
        AnimatedVisibility(
            visible = !decided,
            exit = shrinkVertically(tween(350)) + fadeOut(tween(350)),
        ) {
            Column(modifier = Modifier.padding(top = 8.dp)) {
                // The winner stays through LosersGone while every other option leaves. With a tie
                // or no winner, all options leave at LosersGone, and the list stays empty until
                // the whole block collapses at Done.
                poll.options.forEach { option ->
                    val isWinner = winner != null && option.id == winner.id
                    AnimatedVisibility(
                        visible = isWinner || stage == FoldStage.Full,
                        exit = shrinkVertically(tween(FOLD_ANIM_MS)) + fadeOut(tween(FOLD_ANIM_MS)),
                    ) {
                        FoldOption(
                            option = option,
                            voters = poll.voters,
                            leading = option.votes == votesMax && votesMax > 0,
                        )
                    }
                }
            }
        }

        // Appears only at Done, as the option block shrinks out, so the two briefly overlap in the
        // animation.
        AnimatedVisibility(
            visible = decided,
            enter = fadeIn(tween(FOLD_ANIM_MS)) + slideInVertically(tween(FOLD_ANIM_MS)) { it / 4 },
        ) {
            Column {
                DecisionRow(
                    poll = poll,
                    winner = winner,
                    members = members,
                    settled = settled.value,
                )

                // A winner already in the plan shows the confirmation instead of the action.
                if (winner != null) {
                    if (added) {
                        AddedToPlan(winner.label)
                    } else {
                        // While adding, the action shows the in-progress text, is dimmed to 0.6
                        // and ignores clicks, so a second tap can't add the winner twice.
                        Text(
                            text = if (adding) {
                                stringResource(R.string.polls_adding_to_plan)
                            } else {
                                stringResource(R.string.polls_add_to_plan, winner.label)
                            },
                            modifier = Modifier
                                .padding(top = 12.dp)
                                .fillMaxWidth()
                                .height(40.dp)
                                .clip(HamsafarShapes.control)
                                .background(colors.primaryTint)
                                .alpha(if (adding) 0.6f else 1f)
                                .clickable(enabled = !adding) {
                                    // Passes the winner's label rather than its id.
                                    onAddToPlan(winner.label)
                                }
                                .padding(top = 10.dp)
                                .testTag("poll_add_to_plan"),
                            style = HamsafarType.label,
                            color = colors.primary,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/** Runs the fold once per poll: losers go, then the fold is done and the check draws in. */
@Composable
private fun rememberFoldStage(
    poll: Poll,
    playFold: Boolean,
    animate: Boolean,
    onFolded: () -> Unit,
    check: Animatable<Float, *>,
): FoldStage {
    // Takes its first stage from animate and has no key, so it is not reset when the poll changes.
    // Only the effect below restarts then.
    var stage by remember { mutableStateOf(if (animate) FoldStage.Full else FoldStage.Done) }
    // Keyed on the poll's id only, so a later change to playFold, such as the caller clearing it
    // from onFolded, does not cancel a fold already running.
    LaunchedEffect(poll.id) {
        // Reports the fold as played at the start, even when motion is off and nothing animates,
        // so the caller can mark it as seen.
        if (playFold) onFolded()
        // Without motion the stage is already Done and the check already at 1, so there is nothing
        // to run.
        if (!animate) return@LaunchedEffect
        // Timeline: Full at 0 ms, LosersGone at 500 ms, Done at 1000 ms, and then the check draws
        // over 800 ms, finishing around 1800 ms.
        delay(FOLD_LOSERS_MS)
        stage = FoldStage.LosersGone
        delay(FOLD_DONE_MS - FOLD_LOSERS_MS)
        stage = FoldStage.Done
        // Suspends until the check is complete. If the poll's id changes first, the effect is
        // cancelled and the check stays part-drawn until the new run.
        check.animateTo(1f, tween(CHECK_MS))
    }
    return stage
}

/** One option: label and share over its bar. */
@Composable
private fun FoldOption(
    option: PollOption,
    voters: Int,
    leading: Boolean,
) {
    val colors = HamsafarTheme.colors
    // The option's share of the voters, used both as text and, divided by 100, as the bar's
    // fraction. For example, 40 gives 0.4.
    val percent = pollPercent(option.votes, voters)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = option.label,
                style = HamsafarType.body,
                color = colors.text,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "${percent.toString().toPersianDigits()}٪",
                style = HamsafarType.caption,
                color = colors.muted,
                fontWeight = FontWeight.Bold,
            )
        }
        ShareBar(
            percent / 100f,
            leading,
            Modifier.padding(top = 6.dp),
        )
    }
}

/**
 * Shows the result: the winner's label or a fallback title, a meta line, the animated check and,
 * for a winner, its voters' faces.
 */
@Composable
private fun DecisionRow(
    poll: Poll,
    winner: PollOption?,
    members: List<Member>,
    settled: Float,
) {
    val colors = HamsafarTheme.colors
    // A tie or a result that isn't a win falls back to the result's own text, and to a generic
    // no-result string when there is no result.
    val title = winner?.label ?: poll.result?.text ?: stringResource(R.string.polls_no_result)
    // Uses the closing time when there is one and otherwise the scheduled end.
    val date = (poll.closedAt ?: poll.endsAt).toLocalDate().formatDayMonth()
    // The vote counts appear only for a sole winner. Otherwise the meta line is just the date.
    val meta = if (winner != null) {
        stringResource(
            R.string.polls_result_meta,
            winner.votes.toString().toPersianDigits(),
            poll.voters.toString().toPersianDigits(),
            date,
        )
    } else {
        date
    }
    Row(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .testTag("poll_result"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check draws in as [settled] goes from 0 to 1.
        CheckDraw(settled)
        // Takes the width left between the check and the faces, so a long title is cut to one line
        // instead of pushing the faces out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = HamsafarType.title,
                color = colors.text,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
            )
            Text(
                text = meta,
                style = HamsafarType.caption,
                color = colors.muted,
            )
        }
        // Only a sole winner shows the faces of its voters.
        if (winner != null) VoterFaces(winner.voterIds, members)
    }
}

/** The check's beats: the circle rides the first 60%, the legs split the remaining 40% (33/67). */
@Composable
private fun CheckDraw(progress: Float) {
    val color = HamsafarTheme.colors.primary
    Canvas(Modifier.size(30.dp)) {
        // The round cap also rounds the leg ends where they meet at the bend.
        val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
        // Half the stroke width, so the arc's outer edge stays inside the 30 dp canvas.
        val inset = stroke.width / 2
        // The circle's share of the progress. For example, progress 0.3 gives 0.5, a 180° sweep,
        // and any progress from 0.6 up gives the full circle.
        val circle = progress / CIRCLE_SHARE
        // Starts at the top, at -90°, and sweeps clockwise.
        drawArc(
            color = color,
            startAngle = -90f,
            sweepAngle = 360f * minOf(1f, circle),
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = Size(size.width - stroke.width, size.height - stroke.width),
            style = stroke,
        )
        // Rescales the last 40% of the progress to 0..1. For example, progress 0.8 gives (0.8 -
        // 0.6) / 0.4 = 0.5.
        val legs = maxOf(0f, (progress - CIRCLE_SHARE) / (1f - CIRCLE_SHARE))
        if (legs > 0f) {
            // The check's three points as fractions of the canvas, so the mark scales with its
            // size.
            val start = Offset(size.width * 0.31f, size.height * 0.52f)
            val bend = Offset(size.width * 0.44f, size.height * 0.65f)
            val end = Offset(size.width * 0.69f, size.height * 0.4f)
            drawLine(
                color,
                start,
                lerp(start, bend, minOf(1f, legs / FIRST_LEG_SHARE)),
                strokeWidth = stroke.width,
                cap = StrokeCap.Round,
            )
            // At legs 0.5 this gives (0.5 - 0.33) / 0.67 ≈ 0.25, so a quarter of the second leg is
            // drawn.
            val second = maxOf(0f, (legs - FIRST_LEG_SHARE) / (1f - FIRST_LEG_SHARE))
            if (second > 0f) {
                drawLine(
                    color,
                    bend,
                    lerp(bend, end, second),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/** Confirmation that the winner was added to the plan: check icon and label. */
@Composable
private fun AddedToPlan(label: String) {
    val colors = HamsafarTheme.colors
    // Keeps the action's 40 dp height and control shape, so swapping the action for this
    // confirmation does not move the layout.
    Row(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .height(40.dp)
            .clip(HamsafarShapes.control)
            .background(colors.surface2)
            .border(1.dp, colors.border, HamsafarShapes.control)
            .testTag("poll_added_to_plan"),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_hs_check),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.success,
        )
        Text(
            text = stringResource(R.string.polls_added_to_plan_done, label),
            style = HamsafarType.label,
            color = colors.muted,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** The single option with the most votes when the poll's result is a win;
 *  null on ties, when nobody voted, or for any other result. */
fun soleWinner(poll: Poll): PollOption? {
    // A result that is not a win yields no winner, even if one option leads.
    if (poll.result?.kind != PollResult.Kind.win) return null
    val top = poll.options.maxOfOrNull { it.votes } ?: return null
    // Drops zero-vote options, so an all-zero poll has no leaders. For example, votes 4, 2 and 0
    // give one leader, while votes 3, 3 and 1 give two.
    val leaders = poll.options.filter { it.votes == top && it.votes > 0 }
    // With two or more leaders, singleOrNull returns null, so a tie produces no winner.
    return leaders.singleOrNull()
}
