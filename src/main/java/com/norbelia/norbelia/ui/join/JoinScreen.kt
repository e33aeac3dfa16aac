/*
 * Renders the invite-link flow as one centred column whose content is picked by a JoinState:
 * loading, dead link, offline, joining, joined, failed, or ready. The ready case branches again on
 * the preview's JoinStanding, so the trip card, heading, body and button helpers are shared by
 * every outcome. Notice supplies the common mark, title and sentence frame, and each branch passes
 * its buttons in as trailing content. Navigation, retrying and joining all leave through the
 * caller's callbacks, while the owner's share button starts a system chooser itself and records a
 * usage event.
 */
package com.norbelia.norbelia.ui.join

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.analytics.Usage
import com.norbelia.norbelia.data.join.JoinPreview
import com.norbelia.norbelia.data.join.JoinStanding
import com.norbelia.norbelia.domain.formatDayRange
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.LoadingState
import com.norbelia.norbelia.ui.common.Mascot
import com.norbelia.norbelia.ui.common.MascotBadge
import com.norbelia.norbelia.ui.common.inviteMessage
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/**
 * The invite screen: it shows the trip the link points at and lets the traveller
 * decide. A logged-out reader sees the invite under the mascot with both auth paths
 * open; a signed-in non-member confirms; an owner or member is told it is already
 * their trip.
 */
@Composable
fun JoinScreen(
    state: JoinState,
    onSignUp: () -> Unit,
    onSignIn: () -> Unit,
    onOpenTrip: (JoinPreview) -> Unit,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onJoin: () -> Unit,
) {
    val colors = HamsafarTheme.colors
    Box(
        Modifier.fillMaxSize().background(colors.bg).testTag("join_screen"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Loading, Dead and Offline are compared as objects, while the other states are
            // matched by type because they are instances; Joining, Joined and Ready read the
            // preview they carry.
            when (state) {
                JoinState.Loading -> LoadingState(compact = true)
                JoinState.Dead -> Notice(
                    R.string.join_dead_title, R.string.join_dead_body, bad = true, badge = MascotBadge.Alert,
                ) {
                    Action(R.string.join_home, primary = true, onClose)
                }
                JoinState.Offline -> Notice(
                    R.string.join_offline_title, R.string.join_offline_body, bad = true, badge = MascotBadge.Alert,
                ) {
                    // Offline and Failed both put retry above going home; primary only changes
                    // fill and border, so the order of the calls in the column decides which
                    // button sits on top.
                    Action(R.string.home_retry, primary = true, onRetry)
                    Action(R.string.join_home, primary = false, onClose)
                }
                is JoinState.Joining -> Notice(
                    R.string.join_joining_title, null, icon = R.drawable.ic_hs_invite_ticket,
                ) {
                    TripCard(state.preview)
                }
                is JoinState.Joined -> Notice(
                    R.string.join_joined_title, null, good = true, badge = MascotBadge.Check,
                ) {
                    TripCard(state.preview)
                    // The preview goes back to the caller so it knows which trip to open.
                    Action(R.string.join_go_home, primary = true) { onOpenTrip(state.preview) }
                }
                is JoinState.Failed -> Notice(
                    R.string.join_failed_title, null, bad = true, badge = MascotBadge.Alert,
                ) {
                    Action(R.string.home_retry, primary = true, onRetry)
                    Action(R.string.join_home, primary = false, onClose)
                }
                is JoinState.Ready -> Ready(
                    preview = state.preview,
                    onSignUp = onSignUp,
                    onSignIn = onSignIn,
                    onOpenTrip = onOpenTrip,
                    onClose = onClose,
                    onJoin = onJoin,
                )
            }
        }
    }
}

@Composable
private fun Ready(
    preview: JoinPreview,
    onSignUp: () -> Unit,
    onSignIn: () -> Unit,
    onOpenTrip: (JoinPreview) -> Unit,
    onClose: () -> Unit,
    onJoin: () -> Unit,
) {
    // The context is read here, during composition, because the share click lambda runs later,
    // outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    when (preview.standing) {
        // NoAccount builds its layout by hand instead of using Notice, because the trip card must
        // sit between the heading and the sentence, and Notice always places the body before its
        // content.
        JoinStanding.NoAccount -> {
            Mascot(size = 110.dp)
            Heading(R.string.join_invited_title)
            TripCard(preview)
            Body(R.string.join_invited_body)
            Action(R.string.join_signup, primary = true, onSignUp)
            Action(R.string.join_signin, primary = false, onSignIn)
        }
        JoinStanding.Owner -> Notice(
            R.string.join_owner_title, R.string.join_owner_body, good = true, badge = MascotBadge.Check,
        ) {
            TripCard(preview)
            Link(preview.shareUrl)
            // The invite text is rebuilt on each recomposition from the preview's trip fields and
            // is captured by the share click below.
            val body = inviteMessage(
                url = preview.shareUrl,
                name = preview.trip.name,
                destination = preview.trip.destination,
                startDate = preview.trip.startDate,
                lengthDays = preview.trip.lengthDays,
            )
            Action(R.string.join_share, primary = true) {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, body)
                }
                // The event is recorded before the chooser opens, so it counts taps on share, not
                // completed shares.
                Usage.invite("shared")
                // Wrapping the intent in a chooser makes the system show its app picker; passing
                // null leaves the picker title to the system.
                context.startActivity(Intent.createChooser(intent, null))
            }
            Action(R.string.join_home, primary = false, onClose)
        }
        // Member sets a badge but neither good nor bad; once a badge is given, Notice shows the
        // mascot and the colour flags have no effect.
        JoinStanding.Member -> Notice(R.string.join_member_title, null, badge = MascotBadge.Check) {
            TripCard(preview)
            Action(R.string.join_open_trip, primary = true) { onOpenTrip(preview) }
        }
        // plainMascot with no badge makes Notice show the mascot without any badge.
        JoinStanding.New -> Notice(R.string.join_new_title, R.string.join_new_body, plainMascot = true) {
            TripCard(preview)
            Action(R.string.join_confirm, primary = true, onJoin)
            Action(R.string.join_not_now, primary = false, onClose)
        }
    }
}

/**
 * The notice shell: a mark (mascot, or a tinted glyph), a title, an optional
 * sentence, and whatever the state hangs off it.
 */
@Composable
private fun Notice(
    title: Int,
    body: Int?,
    icon: Int? = null,
    good: Boolean = false,
    bad: Boolean = false,
    badge: MascotBadge? = null,
    plainMascot: Boolean = false,
    content: @Composable () -> Unit,
) {
    val colors = HamsafarTheme.colors
    when {
        // Whenever a badge or plainMascot is given, the mascot fills the mark slot and icon, good
        // and bad are ignored; for example, Dead's bad = true does not change its mark.
        badge != null || plainMascot -> Mascot(size = 110.dp, badge = badge)
        else -> Box(
            Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(
                    if (bad) colors.accentTint else if (good) colors.primaryTint else colors.surface2,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (icon != null) {
                Icon(
                    painterResource(icon), null, Modifier.size(34.dp),
                    tint = if (bad) colors.accentText else colors.primary,
                )
            } else {
                // With no icon the circle falls back to a bold exclamation mark in the accent text
                // colour.
                Text("!", style = HamsafarType.title, color = colors.accentText, fontWeight = FontWeight.Bold)
            }
        }
    }
    Heading(title)
    // A null body drops the sentence entirely, so Joining, Joined, Failed and Member go straight
    // from title to content.
    body?.let { Body(it) }
    content()
}

@Composable
private fun Heading(title: Int) {
    Text(
        stringResource(title),
        style = HamsafarType.title,
        color = HamsafarTheme.colors.text,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun Body(body: Int) {
    Text(
        stringResource(body),
        style = HamsafarType.body,
        color = HamsafarTheme.colors.muted,
        textAlign = TextAlign.Center,
    )
}

/** The trip the link points at. */
@Composable
private fun TripCard(preview: JoinPreview) {
    val colors = HamsafarTheme.colors
    val trip = preview.trip
    Column(
        Modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.card)
            .background(colors.surface)
            .border(1.dp, colors.border, HamsafarShapes.card)
            .padding(16.dp),
    ) {
        Text(trip.name, style = HamsafarType.section, color = colors.text, fontWeight = FontWeight.Bold)
        Text(
            "${trip.destination} · ${formatDayRange(trip.startDate, trip.lengthDays)}",
            Modifier.padding(top = 4.dp), style = HamsafarType.label, color = colors.muted,
        )
        // buildString takes an inline lambda, so stringResource can be called inside it even
        // though it is a composable.
        val owner = buildString {
            // A blank owner name drops both the owner clause and its separator, so the line then
            // starts with the member count.
            if (trip.ownerName.isNotBlank()) {
                append(stringResource(R.string.join_owner_line, trip.ownerName))
                append(" · ")
            }
            // The member count is stringified and passed through toPersianDigits, then followed by
            // a space and the people label; e.g. 12 members with a blank owner gives the converted
            // "12", a space, then that label.
            append(toPersianDigits(trip.members.toString()))
            append(" ")
            append(stringResource(R.string.road_people))
        }
        Text(owner, Modifier.padding(top = 4.dp), style = HamsafarType.label, color = colors.muted)
    }
}

/** A link shown left-to-right. */
@Composable
private fun Link(url: String) {
    val colors = HamsafarTheme.colors
    // The layout direction is forced to left-to-right only for this text, so the URL keeps its
    // reading order whatever direction the surrounding screen uses.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Text(
            url,
            Modifier
                .fillMaxWidth()
                .clip(HamsafarShapes.cell)
                .background(colors.surface2)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            style = HamsafarType.caption,
            color = colors.text,
        )
    }
}

@Composable
private fun Action(label: Int, primary: Boolean, onClick: () -> Unit) {
    val colors = HamsafarTheme.colors
    Box(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(HamsafarShapes.control)
            .background(if (primary) colors.primary else colors.surface)
            .then(if (!primary) Modifier.border(1.5.dp, colors.borderStrong, HamsafarShapes.control) else Modifier)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label colour pairs with the fill: onPrimary over the primary fill, plain text over
        // the surface fill.
        Text(
            stringResource(label),
            style = HamsafarType.base,
            fontWeight = FontWeight.Bold,
            color = if (primary) colors.onPrimary else colors.text,
        )
    }
}
