/*
 * Renders the packing-list screen from a PackingUiState and passes user actions up through
 * caller-supplied callbacks. The only local state is the share-confirmation flag. PackingScreen
 * hosts the header, the share dialog and a toast. PackingBody chooses between loading, error, list
 * content and the no-trip view. PackingContent filters items by the selected tab, summarizes their
 * checked flags and lays out tabs, progress, list, add row and share button, while checkerName
 * decides who each row credits.
 */
package com.norbelia.norbelia.ui.packing

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.memberLabel
import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.PackingItem
import com.norbelia.norbelia.data.packing.PackingData
import com.norbelia.norbelia.data.packing.packingSummary
import com.norbelia.norbelia.ui.common.bottomBarClearance
import com.norbelia.norbelia.ui.common.ConfirmDialog
import com.norbelia.norbelia.ui.common.HsToast
import com.norbelia.norbelia.ui.common.LoadingState
import com.norbelia.norbelia.ui.common.NoTripState
import com.norbelia.norbelia.ui.common.ScreenHeader
import com.norbelia.norbelia.ui.common.SheetTabs
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

import java.util.UUID

/**
 * The same shape is used for both clip and border in PackingList, so the outline follows the
 * clipped corners.
 */
private val CardShape = RoundedCornerShape(24.dp)
private val CheckShape = RoundedCornerShape(8.dp)

/** Packing-list screen. Toggles and add/delete are passed up as callbacks. */
@Composable
fun PackingScreen(
    state: PackingUiState,
    onRetry: () -> Unit,
    onBell: () -> Unit,
    onGoHome: () -> Unit,
    onToggle: (UUID) -> Unit,
    onAdd: (String) -> Unit,
    onDelete: (UUID) -> Unit,
    onClose: () -> Unit,
    onPersonal: (Boolean) -> Unit = {},
    onShare: () -> Unit = {},
    onDismissShared: () -> Unit = {},
) {
    // While this screen is composed, the system back gesture calls onClose instead of the default
    // back behaviour.
    BackHandler(onBack = onClose)
    // Whether the share confirmation dialog is open.
    var showShare by remember { mutableStateOf(false) }
    // Both confirm and cancel reset the flag, so the dialog closes before onShare runs; while
    // state.sharing is true the dialog is shown as busy.
    if (showShare) {
        ConfirmDialog(
            title = stringResource(R.string.packing_share_title),
            body = stringResource(R.string.packing_share_body),
            confirmLabel = stringResource(R.string.plan_share_confirm_yes),
            busy = state.sharing,
            onConfirm = { showShare = false; onShare() },
            onCancel = { showShare = false },
        )
    }
    // The Box lets the toast draw over the scrolling column instead of being laid out inside it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier =
                Modifier.fillMaxSize()
                    .background(HamsafarTheme.colors.bg)
                    .verticalScroll(rememberScrollState())
                    // Leave room for the bottom bar.
                    .padding(bottom = bottomBarClearance()),
        ) {
            ScreenHeader(title = stringResource(R.string.packing_title), onBell = onBell)
            PackingBody(
                state,
                onRetry,
                onGoHome,
                onToggle,
                onAdd,
                onDelete,
                onPersonal,
                onAskShare = { showShare = true },
            )
        }
        // The toast stays composed as long as state.shared is true, and dismissing only calls
        // onDismissShared, so it disappears only once the caller's state clears that flag.
        if (state.shared) {
            HsToast(message = stringResource(R.string.packing_shared), onDismiss = onDismissShared)
        }
    }
}

@Composable
private fun PackingBody(
    state: PackingUiState,
    onRetry: () -> Unit,
    onGoHome: () -> Unit,
    onToggle: (UUID) -> Unit,
    onAdd: (String) -> Unit,
    onDelete: (UUID) -> Unit,
    onPersonal: (Boolean) -> Unit,
    onAskShare: () -> Unit,
) {
    // Copying into a local val lets the null check in the when branch smart-cast data to non-null.
    val data = state.data
    // Branch order matters: loading hides any error or data, and error hides data. Null data and
    // data with a null tripId both fall through to the no-trip view.
    when {
        state.loading -> LoadingState()
        state.error -> PackingError(onRetry)
        data != null && data.tripId != null ->
            PackingContent(
                data = data,
                actionError = state.actionFailed,
                adding = state.adding,
                personal = state.personal,
                onToggle = onToggle,
                onAdd = onAdd,
                onDelete = onDelete,
                onPersonal = onPersonal,
                onAskShare = onAskShare,
            )
        else -> NoPackingTrip(onGoHome)
    }
}

@Composable
private fun PackingContent(
    data: PackingData,
    actionError: Boolean,
    adding: Boolean,
    personal: Boolean,
    onToggle: (UUID) -> Unit,
    onAdd: (String) -> Unit,
    onDelete: (UUID) -> Unit,
    onPersonal: (Boolean) -> Unit,
    onAskShare: () -> Unit,
) {
    // Only the items of the selected tab are shown and counted.
    val shown = data.items.filter { it.personal == personal }
    // Copying keeps members and currentUserId while narrowing items, so PackingList sees only the
    // selected tab's rows.
    val view = data.copy(items = shown)
    // The summary counts only the shown tab. For example, three shared items with two checked give
    // done 2 and total 3, even if personal items exist.
    val summary = packingSummary(view.items.map { it.checked })
    Column(
        modifier = Modifier.padding(horizontal = 16.dp).padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Tab index 0 is the shared list and index 1 the personal list, so onSelect maps index 1
        // to onPersonal(true) and index 0 to onPersonal(false).
        SheetTabs(
            tabs =
                listOf(
                    stringResource(R.string.packing_tab_shared) to null,
                    stringResource(R.string.packing_tab_personal) to null,
                ),
            selected = if (personal) 1 else 0,
            onSelect = { onPersonal(it == 1) },
            track = HamsafarTheme.colors.surface2,
        )
        Text(
            text =
                stringResource(
                    if (personal) R.string.packing_hint_personal else R.string.packing_hint_shared,
                ),
            color = HamsafarTheme.colors.muted,
            style = HamsafarType.caption,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        ProgressCard(done = summary.done, total = summary.total, percent = summary.percent)
        // The same actionFailed flag drives this banner and is also passed as failed to
        // AddPackingRow.
        if (actionError) {
            Text(
                text = stringResource(R.string.packing_failed),
                color = HamsafarTheme.colors.danger,
            )
        }
        // With no items in the tab, the bordered card is skipped entirely rather than drawn empty.
        if (view.items.isNotEmpty()) PackingList(view, onToggle, onDelete)
        AddPackingRow(adding = adding, failed = actionError, onAdd = onAdd)
        // Sharing is offered for the shared list only.
        if (!personal) ShareListButton(enabled = view.items.isNotEmpty(), onClick = onAskShare)
    }
}

/**
 * Share the packing list. Shown disabled (not hidden) when the list is empty.
 */
@Composable
private fun ShareListButton(enabled: Boolean, onClick: () -> Unit) {
    val colors = HamsafarTheme.colors
    // The alpha dims a disabled button, and clickable(enabled) stops taps; the test tag gives
    // tests a handle on the button.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .height(44.dp)
                .alpha(if (enabled) 1f else 0.5f)
                .clip(HamsafarShapes.control)
                .border(1.5.dp, colors.borderStrong, HamsafarShapes.control)
                .clickable(enabled = enabled, onClick = onClick)
                .testTag("packing_share"),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_hs_chat_clouds),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.text,
        )
        Text(
            text = stringResource(R.string.packing_share),
            color = colors.text,
            style = HamsafarType.body,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun PackingList(
    data: PackingData,
    onToggle: (UUID) -> Unit,
    onDelete: (UUID) -> Unit,
) {
    val colors = HamsafarTheme.colors
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .clip(CardShape)
                .background(colors.surface)
                .border(1.dp, colors.border, CardShape),
    ) {
        // A divider goes before every row except the first, so n items produce n − 1 dividers.
        data.items.forEachIndexed { index, item ->
            if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border))
            // The lambdas capture item.id, so each row's callbacks take no arguments but still
            // report the right item upward.
            PackingRow(
                item = item,
                members = data.members,
                currentUserId = data.currentUserId,
                onToggle = { onToggle(item.id) },
                onDelete = { onDelete(item.id) },
            )
        }
    }
}

@Composable
private fun PackingRow(
    item: PackingItem,
    members: List<Member>,
    currentUserId: UUID?,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = HamsafarTheme.colors
    // The fallback text is resolved here because stringResource needs a composable scope and
    // checkerName is a plain function.
    val checker = checkerName(item, members, currentUserId, stringResource(R.string.packing_member_unknown))
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only the checkbox toggles the item; the title column is not clickable.
        CheckBox(checked = item.checked, label = item.title, onToggle = onToggle)
        // The weight makes the text column take the remaining width, keeping the delete button at
        // the row's end; long titles are cut to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                text = item.title,
                style = HamsafarType.base,
                fontWeight = FontWeight.Bold,
                color = if (item.checked) colors.muted else colors.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The credit line appears only when checkerName returns a name.
            if (checker != null) {
                Text(
                    text = stringResource(R.string.packing_checked_by, checker),
                    style = HamsafarType.caption,
                    color = colors.muted,
                )
            }
        }
        // The 36dp circle gives the 16dp close icon a larger tap area. Tapping deletes at once
        // through onDelete, with no confirmation at this level.
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).clickable(onClick = onDelete),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_hs_close),
                contentDescription = stringResource(R.string.packing_delete, item.title),
                tint = colors.muted,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

@Composable
private fun CheckBox(checked: Boolean, label: String, onToggle: () -> Unit) {
    val colors = HamsafarTheme.colors
    // Because this is a plain Box, the semantics block supplies the checkbox role, on/off state
    // and the item title for accessibility services.
    Box(
        modifier =
            Modifier.size(24.dp).clip(CheckShape)
                .background(if (checked) colors.primary else colors.surface)
                .border(2.dp, if (checked) colors.primary else colors.borderStrong, CheckShape)
                .clickable(onClick = onToggle)
                .semantics {
                    role = Role.Checkbox
                    toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
                    contentDescription = label
                },
        contentAlignment = Alignment.Center,
    ) {
        // The check mark draws only when checked; unchecked boxes show just the surface colour and
        // strong border.
        if (checked) {
            Icon(
                painter = painterResource(R.drawable.ic_hs_check),
                contentDescription = null,
                tint = colors.onPrimary,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}

@Composable
private fun PackingError(onRetry: () -> Unit) {
    // The retry button only calls onRetry; the loading and error flags change only through new
    // state from the caller.
    Column(modifier = Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.packing_error), color = HamsafarTheme.colors.text)
        TextButton(onClick = onRetry) { Text(stringResource(R.string.common_retry)) }
    }
}

@Composable
private fun NoPackingTrip(onGoHome: () -> Unit) {
    // The horizontal and top padding match PackingContent's, so the no-trip message lines up with
    // where the list would start.
    NoTripState(
        message = stringResource(R.string.packing_no_trip),
        onGoHome = onGoHome,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
    )
}

/**
 * Who to credit on a packing row: null when the item is unchecked or was checked by the
 * current user, [unknown] when the checking member can't be found or has no label.
 */
private fun checkerName(
    item: PackingItem,
    members: List<Member>,
    currentUserId: UUID?,
    unknown: String,
): String? {
    // The credit depends on checkedBy, not on checked, so an item marked checked with a null
    // checkedBy shows no credit line.
    val by = item.checkedBy ?: return null
    // When currentUserId is null, this comparison never matches a non-null checkedBy, so every
    // checker is credited, including the viewer.
    if (by == currentUserId) return null
    // A checker missing from members, for example someone who left the trip, is shown as the
    // unknown label rather than hidden.
    val member = members.firstOrNull { it.userId == by } ?: return unknown
    // A member found but with no label also falls back to the unknown text.
    return member.memberLabel() ?: unknown
}
