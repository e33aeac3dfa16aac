/*
 * Shows a modal confirmation prompt built with Jetpack Compose: a title, an optional body text and
 * a row holding a confirm button and a cancel button. Both buttons are drawn by the private
 * DialogButton helper. The caller supplies the labels, the two callbacks and the styling flags,
 * and the dialog keeps no state of its own. Test tags are placed on the panel and on each button.
 */
package com.norbelia.norbelia.ui.common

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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/**
 * Small confirm dialog with an affirmative and a cancel button.
 * [danger] styles the affirmative button in the accent color; otherwise it
 * uses the primary color. [busy] disables the affirmative button.
 */
@Composable
fun ConfirmDialog(
    title: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    body: String? = null,
    danger: Boolean = false,
    busy: Boolean = false,
) {
    val colors = HamsafarTheme.colors
    // Dismissing the dialog, for example by pressing back or tapping outside it, calls onCancel
    // just as the cancel button does. Dismissal still works while busy is true.
    Dialog(onDismissRequest = onCancel) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(HamsafarShapes.card)
                    .background(colors.surface)
                    .padding(20.dp)
                    .testTag("confirm_dialog"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = HamsafarType.section,
                color = colors.text,
                fontWeight = FontWeight.ExtraBold,
            )
            // When body is null, no text and no 8dp gap are added, so the button row follows the
            // title directly with only its own 20dp top padding.
            if (body != null) {
                Text(
                    text = body,
                    style = HamsafarType.body,
                    color = colors.muted,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            Row(
                modifier = Modifier.padding(top = 20.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons get weight 1f, so they split the row's width equally once the 8dp
                // spacing is taken out. In danger mode the label colour is fixed to white rather
                // than taken from the theme's onPrimary.
                DialogButton(
                    label = confirmLabel,
                    // Destructive → accent fill; normal → primary fill.
                    fill = if (danger) colors.accent else colors.primary,
                    ink = if (danger) Color.White else colors.onPrimary,
                    enabled = !busy,
                    onClick = onConfirm,
                    tag = "confirm_yes",
                    modifier = Modifier.weight(1f),
                )
                // Cancel stays enabled even while busy, so the user can always back out. Its fill
                // matches the dialog surface, and only the outline shows where the button's edge
                // is.
                DialogButton(
                    label = stringResource(R.string.confirm_cancel),
                    fill = colors.surface,
                    ink = colors.text,
                    enabled = true,
                    onClick = onCancel,
                    tag = "confirm_no",
                    modifier = Modifier.weight(1f),
                    outlined = true,
                )
            }
        }
    }
}

/**
 * The clip comes before the background so the fill follows the control shape, and the optional
 * border uses that same shape. When enabled is false, clickable ignores taps but the button looks
 * the same, because nothing here dims it.
 */
@Composable
private fun DialogButton(
    label: String,
    fill: Color,
    ink: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
    outlined: Boolean = false,
) {
    val colors = HamsafarTheme.colors
    Box(
        modifier =
            modifier
                .height(44.dp)
                .clip(HamsafarShapes.control)
                .background(fill)
                .then(
                    if (outlined) Modifier.border(1.dp, colors.border, HamsafarShapes.control)
                    else Modifier,
                )
                .clickable(enabled = enabled, onClick = onClick)
                .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // The label is centred inside the 44dp-high box by the Box's contentAlignment.
        Text(
            text = label,
            style = HamsafarType.body,
            color = ink,
            fontWeight = FontWeight.Bold,
        )
    }
}
