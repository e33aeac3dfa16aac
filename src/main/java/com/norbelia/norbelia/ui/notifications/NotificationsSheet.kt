/*
 * Renders a notification inbox inside a bottom sheet, choosing between loading, error, empty and
 * list views from a NotificationsUiState. NotificationsSheet gives HsSheet a title action and a
 * body, and the body picks exactly one view in priority order. Each row works out whether it is
 * unread from readAt, and tints, borders and marks itself from that. KindIcon maps the
 * notification kind to a drawable through iconFor. Every user action is passed back through the
 * caller's lambdas for close, mark-all, retry and open; no state is held here.
 */
package com.norbelia.norbelia.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Notification
import com.norbelia.norbelia.domain.formatRelativeTime
import com.norbelia.norbelia.ui.common.HsSheet
import com.norbelia.norbelia.ui.common.LoadingState
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import java.time.OffsetDateTime

/**
 * Handed to HsSheet as maxHeightFraction, so tune the sheet's height limit here rather than at the
 * call site.
 */
private const val SHEET_MAX_FRACTION = 0.8f

/**
 * The notification inbox as a bottom sheet. Lists rows (unread ⇒ tinted + accent dot);
 * "Mark all read" appears only when there's something unread.
 */
@Composable
fun NotificationsSheet(
    state: NotificationsUiState,
    onClose: () -> Unit,
    onMarkAllRead: () -> Unit,
    onRetry: () -> Unit,
    /** Called when a row is tapped. */
    onOpen: (Notification) -> Unit = {},
) {
    // The bottom inset is 32 dp against 20 dp on the other sides, leaving extra room below the
    // last row.
    HsSheet(
        title = stringResource(R.string.notifications_title),
        onClose = onClose,
        tag = "notifications_sheet",
        inset = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 32.dp),
        maxHeightFraction = SHEET_MAX_FRACTION,
        titleActions = {
            if (state.unread > 0) {
                // While the mark-all request is in flight the button is
                // disabled so a second tap can't fire two concurrent requests.
                MarkAllRead(enabled = !state.markingRead, onClick = onMarkAllRead)
            }
        },
    ) {
        // The body gets only retry and open, because mark-all lives in the title actions and is
        // shown only while unread is above zero.
        NotificationsBody(state, onRetry, onOpen)
    }
}

@Composable
private fun RowScope.MarkAllRead(enabled: Boolean, onClick: () -> Unit) {
    // When disabled, clickable ignores taps and the 0.6 alpha is the only visual cue, so the label
    // stays in place rather than disappearing mid-request.
    Text(
        stringResource(R.string.notifications_mark_all),
        style = HamsafarType.label,
        fontWeight = FontWeight.Bold,
        color = HamsafarTheme.colors.primary.copy(alpha = if (enabled) 1f else 0.6f),
        modifier = Modifier.padding(end = 12.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .testTag("notifications_mark_all"),
    )
}

@Composable
private fun NotificationsBody(state: NotificationsUiState, onRetry: () -> Unit, onOpen: (Notification) -> Unit) {
    val colors = HamsafarTheme.colors
    // Branch order decides what shows. Loading wins over an error, and an error hides any items
    // already in state, so a failed refresh with old items shows only the error and retry.
    when {
        state.loading -> LoadingState(compact = true)
        state.error != null -> Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.notifications_error), style = HamsafarType.body, color = colors.danger)
            Text(
                stringResource(R.string.home_retry),
                style = HamsafarType.body,
                color = colors.primary,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(onClick = onRetry).padding(8.dp),
            )
        }
        // Reached only when nothing is loading and there is no error, so an empty list here really
        // means no notifications.
        state.items.isEmpty() -> Text(
            stringResource(R.string.notifications_empty),
            style = HamsafarType.body,
            color = colors.muted,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp)
                .testTag("notifications_empty"),
        )
        else -> Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.testTag("notifications_list"),
        ) {
            // Rows are placed in a plain Column, not a lazy list, so every notification is
            // composed at once. Each row's open lambda captures its own n and forwards that exact
            // object to onOpen.
            state.items.forEach { n -> NotificationRow(n, onOpen = { onOpen(n) }) }
        }
    }
}

/**
 * now defaults to OffsetDateTime.now() each time the row composes, and callers here never pass it.
 * Relative times therefore refresh only on recomposition, and a fixed now can be supplied to pin
 * the output.
 */
@Composable
private fun NotificationRow(n: Notification, onOpen: () -> Unit, now: OffsetDateTime = OffsetDateTime.now()) {
    val colors = HamsafarTheme.colors
    // A row is unread exactly when readAt is null; this one flag drives the tint, the stronger
    // border and the accent dot.
    val unread = n.readAt == null
    // Modifier order matters here. clip comes before background so the tint follows the card
    // shape, and clickable comes before padding so the whole card, including its 12 dp padding,
    // responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(HamsafarShapes.card)
            .background(if (unread) colors.primaryTint else colors.surface)
            .border(1.dp, if (unread) colors.borderStrong else colors.border, HamsafarShapes.card)
            .clickable(role = Role.Button, onClick = onOpen)
            .padding(12.dp)
            .testTag("notification_row"),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        KindIcon(n.kind)
        // weight(1f) gives the text column all the width left after the 46 dp icon, the 8 dp dot
        // and the 12 dp gaps.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The weighted title yields space first, so the timestamp keeps its full width and
                // a long title is cut to one line with an ellipsis.
                Text(
                    n.title,
                    style = HamsafarType.body,
                    fontWeight = FontWeight.Bold,
                    color = colors.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(formatRelativeTime(n.createdAt, now), style = HamsafarType.pill, color = colors.muted)
            }
            // A blank body is left out entirely, so its 4 dp top gap also disappears and
            // title-only rows stay compact.
            if (n.body.isNotBlank()) {
                Text(
                    n.body,
                    style = HamsafarType.label.copy(lineHeight = 20.sp),
                    color = colors.muted,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        // Unread dot — a fixed 8 dp slot at the row's end; transparent once read.
        Box(
            modifier = Modifier.padding(top = 8.dp).size(8.dp).clip(CircleShape)
                .background(if (unread) colors.accent else Color.Transparent),
        )
    }
}

/** A drawable per notification `kind` on the 46 dp rounded-square tile. */
@Composable
private fun KindIcon(kind: Notification.Kind) {
    val colors = HamsafarTheme.colors
    Box(
        modifier = Modifier
            .size(46.dp)
            .clip(HamsafarShapes.tile)
            .background(colors.primarySoft),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription is null, so this icon adds no accessibility label; the row's text
        // carries the meaning.
        Icon(
            painter = painterResource(iconFor(kind)),
            contentDescription = null,
            tint = colors.primary,
            modifier = Modifier.size(22.dp),
        )
    }
}

// Kinds without a dedicated icon fall back to the home tent.
private fun iconFor(kind: Notification.Kind): Int = when (kind) {
    // Kinds are paired onto shared drawables: both poll kinds use the signpost, and expense_added
    // and payment_recorded both use the wallet.
    Notification.Kind.poll_result -> R.drawable.ic_hs_vote_signpost
    Notification.Kind.poll_new -> R.drawable.ic_hs_vote_signpost
    Notification.Kind.expense_added -> R.drawable.ic_hs_expenses_wallet
    Notification.Kind.payment_recorded -> R.drawable.ic_hs_expenses_wallet
    Notification.Kind.message -> R.drawable.ic_hs_chat_clouds
    Notification.Kind.member_joined -> R.drawable.ic_hs_invite_ticket
    else -> R.drawable.ic_hs_home_tent
}
