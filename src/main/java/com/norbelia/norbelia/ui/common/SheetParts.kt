/*
 * Shared Compose pieces for sheet-style panels: a bold label, a selectable pill, a full-width
 * primary button, a segmented tab strip and a primary/cancel action row. Each reads colors from
 * HamsafarTheme.colors and text styles from HamsafarType rather than taking them as parameters.
 * None keeps its own state: selection and enabled flags come from the caller, which is expected to
 * update them from the click lambdas. SheetActionPair builds on SheetPrimaryButton for its left
 * half and draws its own outlined box for the cancel half.
 */
package com.norbelia.norbelia.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

@Composable
fun SheetLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        color = HamsafarTheme.colors.text,
        fontWeight = FontWeight.Bold,
        style = HamsafarType.body,
    )
}

@Composable
fun ChoicePill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
) {
    val colors = HamsafarTheme.colors
    // Three looks come from two flags: selected and filled gives solid primary, selected alone
    // gives primaryTint, and anything unselected gives bg. The filled flag has no effect when
    // selected is false.
    val background = when {
        selected && filled -> colors.primary
        selected -> colors.primaryTint
        else -> colors.bg
    }
    val contentColor = when {
        selected && filled -> colors.onPrimary
        selected -> colors.primary
        else -> colors.text
    }
    // Clip comes before background and border so both follow the circle. The border is added only
    // in the tinted state (selected, not filled). Padding comes after clickable, so the whole 40dp
    // pill responds to taps, padding included.
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(CircleShape)
            .background(background)
            .then(if (selected && !filled) Modifier.border(1.dp, colors.primary, CircleShape) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = contentColor,
            fontWeight = FontWeight.Bold,
            style = HamsafarType.body,
        )
    }
}

@Composable
fun SheetPrimaryButton(
    label: String,
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: Int? = null,
) {
    val colors = HamsafarTheme.colors
    // Alpha is applied to the whole row, so a disabled button dims its background, icon and label
    // together. With enabled false, clickable drops taps but the button is still drawn and tagged.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(HamsafarShapes.control)
            .background(colors.primary)
            .clickable(enabled = enabled, onClick = onClick)
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is a drawable resource id. When it is null, only the label is placed, and the
        // centered spacedBy arrangement keeps it centered.
        if (icon != null) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.onPrimary,
            )
        }
        Text(
            text = label,
            color = colors.onPrimary,
            fontWeight = FontWeight.Bold,
            style = HamsafarType.base,
        )
    }
}

@Composable
fun SheetTabs(
    tabs: List<Pair<String, Int?>>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    track: Color = HamsafarTheme.colors.bg,
) {
    val colors = HamsafarTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.tile)
            .background(track)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each tab has weight 1f, so tabs split the width equally. A tab is marked selected by
        // comparing its position with selected. For example, with three tabs and selected = 1,
        // only the second tab is drawn with surface and primary. A value outside 0 until tabs.size
        // highlights none. onSelect gets the tapped index, not the label.
        tabs.forEachIndexed { index, (label, icon) ->
            val isSelected = index == selected
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(HamsafarShapes.cell)
                    .background(if (isSelected) colors.surface else track)
                    .clickable { onSelect(index) },
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (icon != null) {
                    Icon(
                        painter = painterResource(icon),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (isSelected) colors.primary else colors.muted,
                    )
                }
                Text(
                    text = label,
                    color = if (isSelected) colors.primary else colors.muted,
                    fontWeight = FontWeight.Bold,
                    style = HamsafarType.body,
                )
            }
        }
    }
}

@Composable
fun SheetActionPair(
    primary: String,
    cancel: String,
    onPrimary: () -> Unit,
    onCancel: () -> Unit,
    primaryTag: String,
    enabled: Boolean = true,
) {
    val colors = HamsafarTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // enabled is passed only to the primary button. The cancel box below stays clickable
        // whatever its value.
        SheetPrimaryButton(
            label = primary,
            onClick = onPrimary,
            tag = primaryTag,
            modifier = Modifier.weight(1f),
            enabled = enabled,
        )
        // The cancel box uses the primary button's 48dp height and control shape so the two halves
        // line up. With both at weight 1f, each takes half of the width left after the 12dp gap.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(HamsafarShapes.control)
                .border(1.dp, colors.border, HamsafarShapes.control)
                .clickable(onClick = onCancel),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = cancel,
                color = colors.text,
                fontWeight = FontWeight.Bold,
                style = HamsafarType.base,
            )
        }
    }
}
