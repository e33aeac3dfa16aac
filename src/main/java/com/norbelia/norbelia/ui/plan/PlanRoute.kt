/*
 * Shows the trip plan screen from the plan view model in the trip view-model set, wrapped in
 * pull-to-refresh, and keeps local UI state for which add sheet, edit sheet or share dialog is
 * open. Screen callbacks set that state, and the sheets and dialog are drawn above the screen from
 * it. When the model reports a notice, the sheet it belongs to is closed.
 */
package com.norbelia.norbelia.ui.plan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.PlanItem
import com.norbelia.norbelia.data.plan.SlotRange
import com.norbelia.norbelia.ui.common.ConfirmDialog
import com.norbelia.norbelia.ui.common.PullRefresh
import com.norbelia.norbelia.ui.shell.LocalTripViewModels
import java.util.UUID

@Composable
fun PlanRoute(
    onClose: () -> Unit,
    onBell: () -> Unit,
    onGoHome: () -> Unit,
) {
    // Nothing is drawn if no trip view models are provided or they hold no plan model.
    val model = LocalTripViewModels.current?.plan ?: return
    val state = model.state.collectAsState()

    val addOpen = remember { mutableStateOf(false) }
    // Holds the (day, slot) picked on the plan; null means the add sheet opens without a preset.
    val addAt = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val editingId = remember { mutableStateOf<UUID?>(null) }
    val confirmShare = remember { mutableStateOf(false) }

    val notice = state.value.notice
    // Keyed on the notice, so this runs again only when the notice value changes. ADDED closes the
    // add sheet, and UPDATED or REMOVED clears the edit selection, which hides the edit sheet.
    LaunchedEffect(notice) {
        if (state.value.notice == PlanNotice.ADDED) addOpen.value = false
        if (state.value.notice == PlanNotice.UPDATED || state.value.notice == PlanNotice.REMOVED) {
            editingId.value = null
        }
    }

    PullRefresh(refreshing = state.value.refreshing, onRefresh = model::refresh) {
        // The add and edit callbacks keep the two sheets exclusive: opening either one clears the
        // other's state.
        PlanScreen(
            state = state.value,
            onRetry = model::load,
            onBell = onBell,
            onGoHome = onGoHome,
            onAdd = { editingId.value = null; addAt.value = null; addOpen.value = true },
            onAddAt = { day, slot -> editingId.value = null; addAt.value = day to slot; addOpen.value = true },
            onEdit = { id -> addOpen.value = false; editingId.value = id },
            onShare = { confirmShare.value = true },
            onDismissNotice = model::dismissNotice,
            onClose = onClose,
        )
    }

    if (confirmShare.value) {
        val title = stringResource(R.string.plan_share_confirm_title)
        val body = stringResource(R.string.plan_share_confirm_body)
        val yes = stringResource(R.string.plan_share_confirm_yes)
        // Confirming closes the dialog before sharing starts, and busy follows the model's sharing
        // flag.
        ConfirmDialog(
            title = title,
            confirmLabel = yes,
            onConfirm = { confirmShare.value = false; model.share() },
            onCancel = { confirmShare.value = false },
            body = body,
            busy = state.value.sharing,
        )
    }

    PlanSheets(
        state = state.value,
        model = model,
        addOpen = addOpen.value,
        addAt = addAt.value,
        editingId = editingId.value,
        onCloseAdd = { addOpen.value = false },
        onCloseEdit = { editingId.value = null },
    )
}

@Composable
private fun PlanSheets(
    state: PlanUiState,
    model: PlanViewModel,
    addOpen: Boolean,
    addAt: Pair<Int, Int>?,
    editingId: UUID?,
    onCloseAdd: () -> Unit,
    onCloseEdit: () -> Unit,
) {
    val data = state.data
    val lengthDays = data?.lengthDays
    // The add sheet needs plan data with both a trip id and a length in days.
    if (addOpen && data?.tripId != null && lengthDays != null) {
        // For example, an addAt of (2, 5) gives initial day 2 and SlotRange(5, 5). With no preset,
        // the day is 0 and the range is SlotRange(null, null).
        val range = if (addAt != null) SlotRange(addAt.second, addAt.second) else SlotRange(null, null)
        AddPlanSheet(
            lengthDays = lengthDays,
            initialTitle = "",
            initialDay = addAt?.first ?: 0,
            initialSlots = range,
            adding = state.adding,
            error = state.addError,
            onClose = onCloseAdd,
            onSubmit = model::add,
        )
    }
    // If editingId is null or matches no item in the list, no edit sheet is shown.
    val item: PlanItem? = data?.items?.firstOrNull { it.id == editingId }
    if (item != null && lengthDays != null) {
        EditPlanSheet(
            item = item,
            lengthDays = lengthDays,
            saving = state.editing,
            error = state.editError,
            onClose = onCloseEdit,
            onSave = model::save,
            onDelete = model::remove,
        )
    }
}
