/*
 * Builds two pieces of the trip form in Compose: a scene picker and an invite panel. Neither holds
 * any state of its own. The scene picker gets the current choice as `selected` and reports each
 * tap through `onSelect`, so a tile only shows as selected once the caller passes the new value
 * back in. The invite panel draws one of two layouts depending on whether `invite` is null, and it
 * can show an error line under either layout. Private helpers turn a `Trip.Scene` into its drawn
 * art and its label, and turn the invite expiry into a Jalali day and month.
 */
package com.norbelia.norbelia.ui.trips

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.trips.InviteLink
import com.norbelia.norbelia.domain.jalaliMonthName
import com.norbelia.norbelia.domain.toJalali
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.scene.TripSceneArt
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import com.norbelia.norbelia.ui.theme.TripScene

// ── Scene picker ────────────────────────────────────────────────

/**
 * Scene picker: a label, a row of tappable scene tiles and a hint below.
 * Tapping the selected tile clears the choice.
 */
@Composable
fun ScenePicker(
    selected: Trip.Scene?,
    onSelect: (Trip.Scene?) -> Unit,
) {
    val colors = HamsafarTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(R.string.trip_form_scene),
            color = colors.muted,
            style = HamsafarType.fieldLabel,
        )
        // One equal-width tile per scene.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each entry of `Trip.Scene` gets a tile, in declaration order. The click toggles the
            // choice: with `selected = desert`, tapping desert sends `onSelect(null)`, while
            // tapping sea sends `onSelect(sea)`.
            Trip.Scene.entries.forEach { s ->
                SceneTile(
                    scene = s,
                    selected = s == selected,
                    onClick = { onSelect(if (s == selected) null else s) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // When `selected` is null the hint uses the guess string, and once a scene is chosen it
        // switches to the chosen string.
        Text(
            text = stringResource(
                if (selected != null) R.string.trip_form_scene_chosen else R.string.trip_form_scene_guess,
            ),
            color = colors.muted,
            style = HamsafarType.caption,
        )
    }
}

/** One scene tile: an aerial scene art stamp above its label. */
@Composable
private fun SceneTile(
    scene: Trip.Scene,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = HamsafarTheme.colors
    // Modifier order matters here. `clip` comes before `background`, so the tint follows the tile
    // shape. `clickable` comes before `padding`, so taps on the 6dp inset also count.
    Column(
        modifier = modifier
            .clip(HamsafarShapes.tile)
            .background(if (selected) colors.primaryTint else colors.surface)
            .border(
                width = 1.5.dp,
                color = if (selected) colors.primary else colors.border,
                shape = HamsafarShapes.tile,
            )
            .clickable(onClick = onClick)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The art fills the tile width at a fixed 40dp height and is clipped to the smaller cell
        // shape inside the tile.
        TripSceneArt(
            scene = sceneKind(scene),
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .clip(HamsafarShapes.cell),
        )
        // The label is limited to one line, so a long label is cut off instead of wrapping.
        Text(
            text = stringResource(sceneLabel(scene)),
            color = if (selected) colors.primary else colors.text,
            style = HamsafarType.tab,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/** Maps [Trip.Scene] onto the canvas [TripScene] renderer. */
private fun sceneKind(scene: Trip.Scene): TripScene = when (scene) {
    // This `when` is an expression over an enum, so it must cover every entry. Adding a
    // `Trip.Scene` value stops compilation here and in `sceneLabel` until the new value is mapped.
    Trip.Scene.sea -> TripScene.Sea
    Trip.Scene.desert -> TripScene.Desert
    Trip.Scene.forest -> TripScene.Forest
    Trip.Scene.mountain -> TripScene.Mountain
    Trip.Scene.city -> TripScene.City
}

// ── Invite panel ────────────────────────────────────────────────

/**
 * Invite panel: before a link exists it offers Create; after, it shows the link,
 * its expiry and a copy button.
 */
@Composable
fun InvitePanel(
    invite: InviteLink?,
    inviting: Boolean,
    failed: Boolean,
    onCreate: () -> Unit,
) {
    val colors = HamsafarTheme.colors
    // The clipboard is read from the composition at render time and used only inside the copy
    // button's click handler.
    val clipboard = LocalClipboardManager.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.control)
            .border(1.dp, colors.border, HamsafarShapes.control)
            .padding(16.dp)
            .testTag("invite_panel"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.invite_title),
            color = colors.text,
            style = HamsafarType.body,
            fontWeight = FontWeight.Bold,
        )
        // While `inviting` is true the Create button is disabled, so repeated taps do not call
        // `onCreate` again during a pending request.
        if (invite == null) {
            InviteButton(
                label = stringResource(R.string.invite_create),
                primary = true,
                enabled = !inviting,
                onClick = onCreate,
            )
        } else {
            Text(
                text = invite.url,
                color = colors.text,
                style = HamsafarType.caption,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(HamsafarShapes.cell)
                    .background(colors.bg)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .testTag("invite_url"),
            )
            // The expiry string resource takes the formatted Jalali date from `expiryText` as its
            // argument.
            Text(
                text = stringResource(R.string.invite_expires, expiryText(invite)),
                color = colors.muted,
                style = HamsafarType.caption,
            )
            // Copy is always enabled and puts only the link URL on the clipboard, as a plain
            // `AnnotatedString`.
            InviteButton(
                label = stringResource(R.string.invite_copy),
                primary = false,
                enabled = true,
                onClick = { clipboard.setText(AnnotatedString(invite.url)) },
            )
        }
        // The failure line does not depend on `invite`. It can appear under either the Create
        // button or the shown link.
        if (failed) {
            Text(
                text = stringResource(R.string.invite_failed),
                color = colors.danger,
                style = HamsafarType.caption,
            )
        }
    }
}

/**
 * The primary style is a filled tint and the secondary style is an outline. When disabled, the
 * whole button is drawn at half opacity and `clickable(enabled = false)` ignores taps.
 */
@Composable
private fun InviteButton(label: String, primary: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val colors = HamsafarTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(HamsafarShapes.chip)
            .then(
                if (primary) Modifier.background(colors.primaryTint)
                else Modifier.border(1.dp, colors.border, HamsafarShapes.chip),
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (primary) colors.primary else colors.text,
            style = HamsafarType.body,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Formats the link expiry as a Jalali day and month name in Persian digits. */
private fun expiryText(invite: InviteLink): String {
    // The expiry is reduced to a local date and then converted to Jalali. The year is dropped, so
    // only the day and month name are shown. For example, day 5 of a month becomes "5" plus the
    // month name, and then all its digits are swapped for Persian digits.
    val date = invite.expiresAt.toLocalDate()
    val (_, month, day) = date.toJalali()
    return "${day.toInt()} ${month.jalaliMonthName()}".toPersianDigits()
}

/**
 * Maps each scene to the string resource shown under its tile.
 */
private fun sceneLabel(scene: Trip.Scene): Int = when (scene) {
    Trip.Scene.sea -> R.string.scene_sea
    Trip.Scene.desert -> R.string.scene_desert
    Trip.Scene.forest -> R.string.scene_forest
    Trip.Scene.mountain -> R.string.scene_mountain
    Trip.Scene.city -> R.string.scene_city
}
