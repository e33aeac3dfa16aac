/*
 * Renders an open poll as a card: the question, a deadline and voter-count line, one clickable row
 * per option, and a footer hint with an optional early-close action. OpenPollCard works out the
 * user's current votes and the top vote count once. It then hands each option to ChoiceRow, which
 * draws the marker, label, voter faces, percentage and an animated ShareBar. Clicks change no
 * state here; they call onVote with the full new vote list, so a vote shows only once the caller
 * supplies an updated Poll.
 */
package com.norbelia.norbelia.ui.polls

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.Poll
import com.norbelia.norbelia.data.api.models.PollOption
import com.norbelia.norbelia.data.memberLabel
import com.norbelia.norbelia.data.polls.pollPercent
import com.norbelia.norbelia.domain.formatDayMonth
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.MemberAvatar
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

import java.util.UUID

/**
 * Length in milliseconds of the bar animation that runs whenever an option's share changes.
 */
private const val BAR_MS = 500

/** How many voter avatars we stack on a choice before collapsing the rest into +N. */
private const val MAX_FACES = 4

/**
 * Each shape is passed to both clip and border, so the outline follows the clipped corners.
 */
private val CardShape = HamsafarShapes.card
private val RowShape = HamsafarShapes.control

/**
 * The open poll card.
 *
 * Every choice shows its label, the stacked avatars of who chose it, and a fill-bar sized to its
 * share of the votes. The user's own votes are the ones outlined in the brand colour. A solo
 * choice tracks the single-choice contract (picking one swaps the old); a multiple poll toggles,
 * so any of the user's votes can be withdrawn.
 */
@Composable
fun OpenPollCard(
    poll: Poll,
    members: List<Member>,
    canClose: Boolean,
    onVote: (List<UUID>) -> Unit,
    onClose: () -> Unit,
) {
    val colours = HamsafarTheme.colors
    // Highest vote count across options, or 0 when there are no options. Every option that ties at
    // this count leads, so votes 3, 3, 1 mark both options with 3 as leading.
    val maxVotes = poll.options.maxOfOrNull { it.votes } ?: 0
    // A null flag counts as single choice.
    val multiple = poll.multiple == true
    // Prefers the multi-vote list and otherwise wraps the single vote. The result is an empty list
    // when the user has no vote.
    val mine = poll.myVotes ?: listOfNotNull(poll.myVote)

    // A multiple poll always gets its own hint, even after voting. The change hint applies only to
    // a single-choice poll where the user has already voted.
    val hint = when {
        multiple -> R.string.polls_hint_multiple
        mine.isNotEmpty() -> R.string.polls_hint_change
        else -> R.string.polls_hint_vote
    }

    // Builds the user's whole new selection for onVote rather than a change. In a multiple poll
    // with mine = [A, B], tapping B sends [A] and tapping C sends [A, B, C]. In a single-choice
    // poll, tapping C sends [C], and tapping the option already chosen sends it again.
    fun toggle(id: UUID) {
        onVote(if (multiple) (if (mine.contains(id)) mine - id else mine + id) else listOf(id))
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(colours.surface)
            .border(1.dp, colours.border, CardShape)
            .padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 12.dp)
            .testTag("poll_card"),
    ) {
        Text(
            text = poll.question,
            color = colours.text,
            style = HamsafarType.body.copy(fontSize = 16.sp),
            fontWeight = FontWeight.ExtraBold,
        )
        // Fills the string's two arguments with the deadline and the total voter count, the count
        // in Persian digits.
        Text(
            text = stringResource(R.string.polls_open_meta, deadlineText(poll), poll.voters.toString().toPersianDigits()),
            modifier = Modifier.padding(top = 2.dp),
            color = colours.muted,
            style = HamsafarType.caption,
        )

        Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (option in poll.options) {
                // Each row gets poll.voters as the second argument to pollPercent, beside the
                // option's own votes. The leading flag needs maxVotes > 0, so no bar leads while
                // nobody has voted.
                ChoiceRow(
                    option = option,
                    voters = poll.voters,
                    members = members,
                    mine = mine.contains(option.id),
                    leading = maxVotes > 0 && option.votes == maxVotes,
                    onClick = { toggle(option.id) },
                )
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the hint the leftover width, which keeps the close action at the
            // end of the row.
            Text(
                text = stringResource(hint),
                modifier = Modifier.weight(1f),
                color = colours.muted,
                style = HamsafarType.caption,
            )
            // The early-close action appears only when the caller allows it; without it, nothing
            // on this card calls onClose.
            if (canClose) {
                Text(
                    text = stringResource(R.string.polls_close_early),
                    modifier = Modifier.clickable(onClick = onClose).testTag("poll_close"),
                    color = colours.primary,
                    style = HamsafarType.caption,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * One option as a bordered, clickable row. mine switches its tint, border and marker, while
 * leading only changes the colour of its bar.
 */
@Composable
private fun ChoiceRow(
    option: PollOption,
    voters: Int,
    members: List<Member>,
    mine: Boolean,
    leading: Boolean,
    onClick: () -> Unit,
) {
    val colours = HamsafarTheme.colors
    val share = pollPercent(option.votes, voters)
    // Animates from the previous fill to the new one over BAR_MS when share changes; a share of 40
    // targets 0.4 of the track width.
    val fill by animateFloatAsState(
        targetValue = share / 100f,
        animationSpec = tween(BAR_MS),
        label = "share",
    )

    // Built once and used as the row's content description, so screen readers hear the label and
    // vote count as one phrase.
    val label = stringResource(R.string.polls_option_votes, option.label, option.votes.toString().toPersianDigits())

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RowShape)
            .background(if (mine) colours.primaryTint else colours.surface)
            .border(1.5.dp, if (mine) colours.primary else colours.border, RowShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .semantics {
                // Exposes the row as a selectable item whose selected state follows mine.
                role = Role.RadioButton
                selected = mine
                contentDescription = label
            },
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChoiceCircle(mine)
            Text(
                text = option.label,
                modifier = Modifier.weight(1f),
                color = colours.text,
                style = HamsafarType.body,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // The faces sit between the label and the percentage; the label's weight lets it give
            // up width first, and it is cut to one line.
            VoterFaces(ids = option.voterIds, members = members)
            // Shows the target share without animation, so the number jumps to its new value while
            // the bar below animates.
            Text(
                text = "${share.toString().toPersianDigits()}٪",
                color = colours.muted,
                style = HamsafarType.caption,
                fontWeight = FontWeight.Bold,
            )
        }
        // fill, the animated value, drives the bar width rather than the raw share.
        ShareBar(share = fill, leading = leading, modifier = Modifier.padding(top = 6.dp))
    }
}

/**
 * The share fill-bar under a choice row: a 4 dp track with the filled share solid brand on the
 * leading choice, border-strong otherwise.
 */
@Composable
fun ShareBar(
    share: Float,
    leading: Boolean,
    modifier: Modifier = Modifier,
) {
    val colours = HamsafarTheme.colors
    Box(
        modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(CircleShape)
            .background(colours.surface2),
    ) {
        // Covers the share fraction of the track width: 0 gives a zero-width fill and 1 fills the
        // whole track.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(share)
                .clip(CircleShape)
                .background(if (leading) colours.primary else colours.borderStrong),
        )
    }
}

/** The single/multiple-choice marker — a ring that fills with the brand colour and a check once chosen. */
@Composable
private fun ChoiceCircle(checked: Boolean) {
    val colours = HamsafarTheme.colors
    // Unchecked, the marker is a surface-coloured disc with a strong border; checked, both its
    // fill and its border turn primary.
    Box(
        Modifier
            .size(20.dp)
            .clip(CircleShape)
            .background(if (checked) colours.primary else colours.surface)
            .border(2.dp, if (checked) colours.primary else colours.borderStrong, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            // Decorative only, since the row's semantics already carry the selected state.
            Icon(
                painterResource(R.drawable.ic_hs_check),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = colours.onPrimary,
            )
        }
    }
}

/**
 * The members who chose a given option, stacked as small `MemberAvatar`s with a `+N` overflow dot.
 * Renders nothing when [ids] is empty.
 */
@Composable
fun VoterFaces(
    ids: List<UUID>,
    members: List<Member>,
    modifier: Modifier = Modifier,
) {
    // The early return also skips the name lookup and the semantics node.
    if (ids.isEmpty()) return
    val colours = HamsafarTheme.colors
    // Name the choosers for screen readers, since the small stacked faces alone don't say who voted.
    val names = ids.mapNotNull { id -> members.find { it.userId == id }?.let { memberLabel(it) } }
    // Ids with no matching member are skipped, so the announced list can be shorter than the faces
    // and +N shown.
    val who = stringResource(R.string.polls_voters_of, names.joinToString("، "))
    // Negative spacing overlaps each face 6 dp onto its neighbour.
    Row(
        modifier
            .semantics { contentDescription = who }
            .testTag("voter_faces"),
        horizontalArrangement = Arrangement.spacedBy((-6).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the first MAX_FACES ids get faces; 6 ids show 4 faces followed by +2.
        for (id in ids.take(MAX_FACES)) {
            // The member's position in the list picks the avatar colour.
            val index = members.indexOfFirst { it.userId == id }
            // indexOfFirst gives -1 for an id with no member, getOrNull then yields null, and -1
            // is what gets passed as colorIndex.
            val member = members.getOrNull(index)
            val name = member?.let { memberLabel(it) }.orEmpty()
            // The initial falls back to "،" when no label is found or the label is blank.
            MemberAvatar(
                uploadId = member?.avatarUploadId,
                initial = name.trim().take(1).ifEmpty { "،" },
                colorIndex = index,
                size = 22.dp,
                fontSize = 11.sp,
                ring = true,
            )
        }
        if (ids.size > MAX_FACES) {
            FaceDot(
                text = "+" + (ids.size - MAX_FACES).toString().toPersianDigits(),
                fill = colours.surface2,
                ink = colours.text,
            )
        }
    }
}

/**
 * Uses the avatars' 22 dp size and 11 sp text, so the overflow count lines up with the stack. Its
 * 2 dp border is in the surface colour.
 */
@Composable
private fun FaceDot(text: String, fill: Color, ink: Color) {
    val colours = HamsafarTheme.colors
    Box(
        Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(fill)
            .border(2.dp, colours.surface, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = ink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/** The poll's end date as a Jalali day and month. */
fun deadlineText(poll: Poll): String = formatDayMonth(poll.endsAt.toLocalDate())
