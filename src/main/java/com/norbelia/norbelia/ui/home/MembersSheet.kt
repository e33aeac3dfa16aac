/*
 * Renders a titled sheet that lists members with an avatar, a name and a role, and lets an owner
 * remove any member whose role is not owner, through a two-step inline confirmation. MembersSheet
 * keeps one piece of local state, the id of the member whose confirmation is open. Tapping a row's
 * remove chip sets that id, which hides the chip and shows ConfirmRemove under the row.
 * ConfirmRemove draws two ConfirmButton boxes: confirming calls the caller's onRemove and clears
 * the id, and cancelling only clears it. Whether a removal is in progress or has failed comes from
 * the caller through removing and failed.
 */
package com.norbelia.norbelia.ui.home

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.memberLabel
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.HsSheet
import com.norbelia.norbelia.ui.common.MemberAvatar
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import java.util.UUID

// MARK: - Members sheet

@Composable
fun MembersSheet(
    members: List<Member>,
    currentUserId: UUID,
    isOwner: Boolean,
    failed: Boolean,
    removing: Boolean,
    onRemove: (Member) -> Unit,
    onClose: () -> Unit,
) {
    val colors = HamsafarTheme.colors
    // Null means no confirmation is open. Because this holds a single id, at most one row can show
    // a confirmation at a time. It is kept across recompositions by remember, but it resets when
    // the sheet leaves composition.
    var pendingId by remember { mutableStateOf<UUID?>(null) }

    // The count in the title is the list size written with Persian digits. For example, three
    // members put the Persian digit for 3 into the members_title format.
    HsSheet(
        title = stringResource(R.string.members_title, members.size.toString().toPersianDigits()),
        onClose = onClose,
        tag = "members_sheet",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The avatar colour comes from idx, the member's position in the list, not from the
            // member itself. Reordering the list therefore changes which colour each member gets.
            members.forEachIndexed { idx, member ->
                val nick = memberLabel(member) ?: stringResource(R.string.members_unknown)
                // Two checks both have to pass: the viewer must be an owner, and the member's role
                // must not be owner. So owners never get a remove chip.
                val canRemove = isOwner && member.role != Member.Role.owner

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(HamsafarShapes.card)
                        .background(colors.surface)
                        .border(1.dp, colors.border, HamsafarShapes.card)
                        .padding(12.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MemberAvatar(
                            uploadId = member.avatarUploadId,
                            initial = nick.take(1).ifEmpty { "،" },
                            colorIndex = idx,
                            size = 40.dp,
                            fontSize = 16.sp,
                        )

                        // weight(1f) gives this column all the width the avatar and chip leave. A
                        // long name is then cut off with an ellipsis instead of pushing the chip
                        // out of the row.
                        Column(modifier = Modifier.weight(1f)) {
                            // The "you" marker is part of the same single-line text as the name,
                            // so a long name can cut the marker off as well.
                            Text(
                                text = nick +
                                    if (member.userId == currentUserId) " " + stringResource(R.string.members_you) else "",
                                color = colors.text,
                                fontWeight = FontWeight.Bold,
                                style = HamsafarType.body,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            val roleRes = if (member.role == Member.Role.owner)
                                R.string.members_owner else R.string.members_member
                            Text(
                                text = stringResource(roleRes),
                                color = colors.muted,
                                style = HamsafarType.caption,
                            )
                        }

                        // The chip is shown only while this row is not the pending one. That way
                        // the chip and the confirmation never appear together for the same member.
                        if (canRemove && member.userId != pendingId) {
                            Box(
                                modifier = Modifier
                                    .height(36.dp)
                                    .clip(HamsafarShapes.chip)
                                    .border(1.dp, colors.border, HamsafarShapes.chip)
                                    .clickable { pendingId = member.userId }
                                    .padding(horizontal = 12.dp)
                                    .testTag("member_remove"),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = stringResource(R.string.members_remove),
                                    color = colors.accentText,
                                    fontWeight = FontWeight.Bold,
                                    style = HamsafarType.label,
                                )
                            }
                        }
                    }

                    // canRemove is checked again here, so a pending id can never open a
                    // confirmation on a row that may not be removed.
                    if (canRemove && member.userId == pendingId) {
                        ConfirmRemove(
                            name = nick,
                            busy = removing,
                            onYes = { onRemove(member); pendingId = null },
                            onNo = { pendingId = null },
                        )
                    }
                }
            }

            // The failure message appears once, below the whole list, and is not tied to any
            // particular member.
            if (failed) {
                Text(
                    text = stringResource(R.string.members_remove_failed),
                    color = colors.accentText,
                    style = HamsafarType.label,
                )
            }
        }
    }
}

/**
 * Shows a tinted box under a member row with a question that names the member, followed by a
 * confirm button and a cancel button of equal width.
 */
@Composable
private fun ConfirmRemove(
    name: String,
    busy: Boolean,
    onYes: () -> Unit,
    onNo: () -> Unit,
) {
    val colors = HamsafarTheme.colors
    Column(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .clip(HamsafarShapes.chip)
            .background(colors.accentTint)
            .padding(12.dp),
    ) {
        Text(
            text = stringResource(R.string.members_remove_confirm, name),
            color = colors.accentText,
            style = HamsafarType.label,
        )
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ConfirmButton(
                label = stringResource(R.string.members_remove_yes),
                fill = colors.accent,
                ink = Color.White,
                enabled = !busy,
                onClick = onYes,
                tag = "member_remove_yes",
                modifier = Modifier.weight(1f),
            )
            ConfirmButton(
                label = stringResource(R.string.confirm_cancel),
                fill = colors.surface,
                ink = colors.text,
                enabled = true,
                onClick = onNo,
                tag = "member_remove_no",
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun ConfirmButton(
    label: String,
    fill: Color,
    ink: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so the weight set in ConfirmRemove takes effect. clip
    // comes before background and clickable, so both the fill and the click area follow the chip
    // shape. The enabled flag only blocks taps and does not change fill or ink.
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(HamsafarShapes.chip)
            .background(fill)
            .clickable(enabled = enabled, onClick = onClick)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = ink,
            fontWeight = FontWeight.Bold,
            style = HamsafarType.label,
        )
    }
}
