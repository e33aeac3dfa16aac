/*
 * Renders an invite card for a trip link: it shows the link, derives a short code from the link's
 * last path segment, and offers copy and share actions plus a footer link. InviteCard reads the
 * theme colors, clipboard, context and strings once per composition. Its click lambdas capture
 * those values and call the clipboard, a Toast or the system share chooser. When a trip is given,
 * its fields are folded into a share message; otherwise only the link is shared. The private
 * InviteButton draws the two equal-width pill buttons in either a filled or an outlined style.
 */
package com.norbelia.norbelia.ui.home

import android.content.Intent
import android.widget.Toast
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
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.analytics.Usage
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.ui.common.inviteMessage
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/**
 * Invite & share card for trip invitations.
 *
 * Renders a card with:
 *  - Title + subtitle
 *  - Invite link field
 *  - Invite code with copy action
 *  - Copy + Share buttons
 *  - Footer link → Join by code screen
 *
 */
@Composable
fun InviteCard(
    url: String,
    trip: Trip?,
    inviter: String? = null,
    modifier: Modifier = Modifier,
) {
    val c = HamsafarTheme.colors
    val clipboard = LocalClipboardManager.current
    val ctx = LocalContext.current
    // Strings are resolved here because stringResource is composable and cannot be called inside
    // the onClick lambdas, which capture these values instead.
    val copiedMsg = stringResource(R.string.invite_copied)
    // With a null trip the shared text is just the link. Otherwise inviteMessage gets the link,
    // the trip's name, destination, start date and length, and the optional inviter name.
    val shareText =
        if (trip == null) url
        else inviteMessage(url, trip.name, trip.destination, trip.startDate, trip.lengthDays, inviter)

    // Modifier order matters here. clip comes before background so the fill follows the card
    // shape, the border is drawn over it, and the padding insets the content inside the border.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(HamsafarShapes.card)
                .background(c.surface)
                .border(1.dp, c.border, HamsafarShapes.card)
                .padding(16.dp)
                .testTag("invite_card"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Card header: icon + title + subtitle ──
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(44.dp).clip(HamsafarShapes.tile).background(c.primaryTint),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_hs_invite_ticket),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = c.primary,
                )
            }
            Column {
                Text(
                    text = stringResource(R.string.invite_card_title),
                    color = c.text,
                    fontWeight = FontWeight.Bold,
                    style = HamsafarType.section,
                )
                Text(
                    text = stringResource(R.string.invite_card_body),
                    color = c.muted,
                    style = HamsafarType.caption,
                )
            }
        }

        // ── URL field (LTR, ellipsize) ──
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // Forcing LTR keeps the link reading left to right in RTL locales. With maxLines = 1
            // and Ellipsis, a long link is cut at its end rather than its start.
            Text(
                text = url,
                modifier =
                    Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth()
                        .clip(HamsafarShapes.cell)
                        .background(c.bg)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                color = c.text,
                style = HamsafarType.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // ── Invite code row (last path segment of the link) with copy action ──
        val code = url.trimEnd('/').substringAfterLast('/')
        // Example: for "a/b/AB12/", trimEnd gives "a/b/AB12" and substringAfterLast gives "AB12".
        // A link with no '/' yields the whole string, and an empty link yields an empty code.
        val codeCopied = stringResource(R.string.invite_code_copied)
        // SpaceBetween pushes the label to the start and the copy action to the end, leaving the
        // code between them.
        Row(
            modifier =
                Modifier.padding(top = 8.dp).fillMaxWidth().clip(HamsafarShapes.cell).background(c.bg)
                    .padding(horizontal = 12.dp, vertical = 8.dp).testTag("invite_code"),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.invite_code_label),
                color = c.muted,
                style = HamsafarType.caption,
            )
            // The code is also forced LTR so its characters keep their order under an RTL layout.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Text(
                    text = code,
                    color = c.text,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp,
                    style = HamsafarType.base,
                )
            }
            // The tap target is this label itself. clip runs before clickable so the ripple stays
            // inside the chip shape, and the padding after clickable enlarges the touch area.
            Text(
                text = stringResource(R.string.invite_code_copy),
                color = c.primary,
                fontWeight = FontWeight.Bold,
                style = HamsafarType.caption,
                modifier =
                    Modifier.clip(HamsafarShapes.chip)
                        .clickable {
                            // Only the derived code is copied here, not the full link that the
                            // Copy button below copies.
                            clipboard.setText(AnnotatedString(code))
                            Toast.makeText(ctx, codeCopied, Toast.LENGTH_SHORT).show()
                        }
                        .padding(horizontal = 10.dp, vertical = 4.dp).testTag("invite_code_copy"),
            )
        }

        // ── Action buttons: Copy + Share ──
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons use weight(1f), so they split the row width equally. This one copies
            // the whole link and shows the general copied message.
            InviteButton(
                label = stringResource(R.string.invite_copy),
                filled = false,
                onClick = {
                    clipboard.setText(AnnotatedString(url))
                    Toast.makeText(ctx, copiedMsg, Toast.LENGTH_SHORT).show()
                },
                tag = "invite_copy",
                modifier = Modifier.weight(1f),
            )
            // The share action sends shareText, which may include trip details, rather than the
            // bare link.
            InviteButton(
                label = stringResource(R.string.invite_share),
                filled = true,
                onClick = {
                    val intent =
                        Intent(Intent.ACTION_SEND).apply {
                            // The plain-text MIME type lets any app that accepts text appear in
                            // the chooser, which is created with a null title.
                            type = "text/plain"
                            // Usage.invite("shared") below runs before the chooser opens, so it
                            // counts taps on Share, not shares the user completes.
                            putExtra(Intent.EXTRA_TEXT, shareText)
                        }
                    Usage.invite("shared")
                    ctx.startActivity(Intent.createChooser(intent, null))
                },
                tag = "invite_share",
                modifier = Modifier.weight(1f),
            )
        }

        // ── Footer link → Join by code ──
        JoinCodeLink(modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
    }
}

/**
 * Builds one 40dp pill button: filled uses the primary color with onPrimary text, while outlined
 * uses the surface color, a 1dp border and normal text.
 */
@Composable
private fun InviteButton(
    label: String,
    filled: Boolean,
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
) {
    val c = HamsafarTheme.colors
    // then adds the empty Modifier when filled, so only the outlined style gets a border.
    // clickable comes after clip so the ripple follows the chip shape.
    Box(
        modifier =
            modifier
                .height(40.dp)
                .clip(HamsafarShapes.chip)
                .background(if (filled) c.primary else c.surface)
                .then(
                    if (filled) Modifier
                    else Modifier.border(1.dp, c.border, HamsafarShapes.chip),
                )
                .clickable(onClick = onClick)
                .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // The text color follows the filled flag so the label contrasts with the chosen
        // background.
        Text(
            text = label,
            color = if (filled) c.onPrimary else c.text,
            fontWeight = FontWeight.Bold,
            style = HamsafarType.label,
        )
    }
}
