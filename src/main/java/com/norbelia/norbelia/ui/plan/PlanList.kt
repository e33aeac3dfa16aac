/*
 * Shows a card of plan items whose schedule has no label: a header with the count and a hint, then
 * one tappable row per item, separated by inset dividers. UnscheduledPlans filters the items and
 * returns early when none remain, so the header and rows only ever get a non-empty list. Each row
 * looks up the item's creator in the member list for both its caption and its avatar. A tap passes
 * the item's id to onEdit.
 */
package com.norbelia.norbelia.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.PlanItem
import com.norbelia.norbelia.data.memberLabel
import com.norbelia.norbelia.data.plan.asSchedule
import com.norbelia.norbelia.data.plan.scheduleLabel
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.MemberAvatar
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import java.util.UUID

/**
 * Plan items that have no schedule label yet, shown in their own card apart from
 * the dated days. Nothing is shown when there are none. Tapping a row opens the
 * editor for that item.
 */
@Composable
fun UnscheduledPlans(
    items: List<PlanItem>,
    members: List<Member>,
    currentUserId: UUID,
    onEdit: (UUID) -> Unit,
) {
    // This runs on every recomposition; an item counts as unscheduled when asSchedule on it yields
    // a null scheduleLabel.
    val unscheduled = items.filter { asSchedule(it).scheduleLabel() == null }
    // Returning before any layout means the caller gets no card, border or header at all, whether
    // the list is empty or fully scheduled.
    if (unscheduled.isEmpty()) return
    val colors = HamsafarTheme.colors

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.card)
            .background(colors.surface)
            .border(1.dp, colors.border, HamsafarShapes.card)
            .testTag("plan_unscheduled"),
    ) {
        // The header receives the filtered count, not the size of the full items list.
        UnscheduledHeader(unscheduled.size)
        unscheduled.forEachIndexed { index, item ->
            if (index > 0) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 64.dp)
                        .height(1.dp)
                        .background(colors.border),
                )
            }
            UnscheduledRow(item, members, currentUserId, onEdit)
        }
    }
}

@Composable
private fun UnscheduledHeader(count: Int) {
    val colors = HamsafarTheme.colors
    Column(modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.plan_section_unscheduled), color = colors.text, style = HamsafarType.title)
            Box(
                modifier = Modifier
                    .height(22.dp)
                    .clip(CircleShape)
                    .background(colors.primaryTint)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    toPersianDigits(count.toString()),
                    color = colors.primary,
                    fontWeight = FontWeight.Bold,
                    style = HamsafarType.caption,
                )
            }
        }
        Text(
            stringResource(R.string.plan_unscheduled_hint),
            modifier = Modifier.padding(top = 2.dp),
            color = colors.muted,
            style = HamsafarType.caption,
        )
    }
}

@Composable
private fun UnscheduledRow(
    item: PlanItem,
    members: List<Member>,
    currentUserId: UUID,
    onEdit: (UUID) -> Unit,
) {
    val colors = HamsafarTheme.colors
    val you = stringResource(R.string.plan_you)
    val unknown = stringResource(R.string.plan_member_unknown)
    // The resolved name feeds both the caption text and the avatar fallback below.
    val suggester = suggesterName(item.createdBy, currentUserId, members, you, unknown)
    val suggested = stringResource(R.string.plan_chip_by, suggester)
    // indexOfFirst gives -1 when no member matches, and getOrNull(-1) then yields a null member
    // rather than throwing.
    val memberIndex = members.indexOfFirst { it.userId == item.createdBy }
    val member = members.getOrNull(memberIndex)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onEdit(item.id) }
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .semantics { contentDescription = "$suggested: ${item.title}" }
            .testTag("plan_chip_${item.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a matched member this falls back to the suggester string, which can be the "you"
        // or "unknown" resource.
        val name = member?.memberLabel() ?: suggester
        // The avatar shows the name's first character, or a fixed character when the name is
        // empty; a -1 index is raised to 0, so an unmatched creator is passed the same index as
        // the first member.
        MemberAvatar(member?.avatarUploadId, name.take(1).ifEmpty { "\u060c" }, memberIndex.coerceAtLeast(0), 36.dp)
        // The weight lets the text column take the remaining width, so long titles wrap to two
        // lines and then ellipsize instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.title,
                color = colors.text,
                fontWeight = FontWeight.Bold,
                style = HamsafarType.body,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(suggested, color = colors.muted, style = HamsafarType.caption, maxLines = 1)
        }
        SetTimeButton()
    }
}

/** An outlined pill hinting that the row can be tapped to set a time. */
@Composable
private fun SetTimeButton() {
    val colors = HamsafarTheme.colors
    Box(
        modifier = Modifier
            .height(32.dp)
            .clip(CircleShape)
            .border(1.5.dp, colors.primary, CircleShape)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(R.string.plan_set_time),
            color = colors.primary,
            fontWeight = FontWeight.Bold,
            style = HamsafarType.caption,
        )
    }
}

/** Who suggested the item: [you], the member's label, or [unknown] when the creator isn't found. */
private fun suggesterName(
    createdBy: UUID?,
    currentUserId: UUID,
    members: List<Member>,
    you: String,
    unknown: String,
): String = when (createdBy) {
    // A null createdBy never equals the non-null currentUserId, so it always goes to the member
    // lookup in the else branch.
    currentUserId -> you
    else -> members.firstOrNull { it.userId == createdBy }?.memberLabel() ?: unknown
}
