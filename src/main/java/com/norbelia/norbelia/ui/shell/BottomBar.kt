/*
 * Draws the app's bottom navigation as one row of five evenly spaced items, each an icon over a
 * label sharing one tint. Four items report their tab through onSelect and show as selected when
 * their tab equals selected. The middle services item is never shown as selected and calls
 * onServices instead, so tapping it leaves the current tab unchanged. The chat item alone can show
 * an unread dot, driven by chatUnread, and every item carries a test tag the UI tests look up.
 */
package com.norbelia.norbelia.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/**
 * The bottom bar: the four tabs with the trip tools button in the middle. The chat tab carries a
 * dot while [chatUnread].
 */
@Composable
fun BottomBar(
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
    onServices: () -> Unit,
    chatUnread: Boolean,
    modifier: Modifier = Modifier,
) {
    // The background is drawn before the navigation-bar inset padding, so the bar's colour also
    // fills the area behind the system navigation bar. height(72.dp) comes after that padding, so
    // the items get 72 dp above the inset and the full bar is 72 dp plus the inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(HamsafarTheme.colors.nav)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .height(72.dp)
            .testTag("bottom_bar"),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarItem(R.drawable.ic_hs_home_tent, R.string.nav_home, selected == MainTab.HOME, "tab_home") { onSelect(MainTab.HOME) }
        BarItem(R.drawable.ic_hs_expenses_wallet, R.string.nav_expenses, selected == MainTab.EXPENSES, "tab_expenses") { onSelect(MainTab.EXPENSES) }
        // selected is passed as false and onClick is onServices, so this item is never highlighted
        // and never calls onSelect.
        BarItem(R.drawable.ic_hs_services_compass, R.string.nav_services, false, "tab_services", onClick = onServices)
        // Only the chat item forwards a dot flag; every other item takes the false default.
        BarItem(R.drawable.ic_hs_chat_clouds, R.string.nav_chat, selected == MainTab.CHAT, "tab_chat", dot = chatUnread) { onSelect(MainTab.CHAT) }
        BarItem(R.drawable.ic_hs_me_passport, R.string.nav_me, selected == MainTab.ME, "tab_me") { onSelect(MainTab.ME) }
    }
}

/**
 * selectable with Role.Tab gives each item a selected state for accessibility and merges the icon
 * and label into one node. Tests therefore need the unmerged tree to find the dot's own tag.
 */
@Composable
private fun BarItem(
    icon: Int,
    label: Int,
    selected: Boolean,
    tag: String,
    dot: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = HamsafarTheme.colors
    // The selected item takes the primary colour and the rest take muted; the icon and the label
    // both use it.
    val tint = if (selected) colors.primary else colors.muted
    Column(
        modifier = Modifier
            .selectable(selected = selected, role = Role.Tab, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .testTag(tag),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            // The content description is null because the label below it already names the item in
            // the merged node.
            Icon(painterResource(icon), contentDescription = null, tint = tint, modifier = Modifier.size(26.dp))
            if (dot) {
                // Aligned TopEnd inside the Box, the 8 dp dot sits over the icon's top corner
                // instead of taking its own space in the column.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(8.dp)
                        .background(colors.accent, CircleShape)
                        .testTag("chat_unread_dot"),
                )
            }
        }
        Text(stringResource(label), color = tint, style = HamsafarType.tab)
    }
}
