/*
 * Renders the trip plan screen from a PlanUiState snapshot. PlanScreen stacks a scrolling column,
 * holding the header and PlanBody, with a notice banner drawn over it when state.notice is set.
 * PlanBody shows exactly one branch, checked in priority order: loading, error, no trip, then the
 * chart plus the unscheduled list. Every user action goes back to the caller through callbacks.
 * The screen itself keeps only its scroll position and the banner's auto-dismiss timer.
 */
package com.norbelia.norbelia.ui.plan

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.plan.PlanData
import com.norbelia.norbelia.ui.common.bottomBarClearance
import com.norbelia.norbelia.ui.common.LoadingState
import com.norbelia.norbelia.ui.common.NoTripState
import com.norbelia.norbelia.ui.common.ScreenHeader
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * Time in milliseconds before a shown notice dismisses itself, so 4000 gives four seconds.
 */
private const val NOTICE_MS = 4000L

/**
 * صفحهٔ برنامهٔ سفر: بسته به [PlanUiState] حالت بارگذاری، خطا، نبود سفر یا
 * گانت‌چارت و برنامه‌های زمان‌بندی‌نشده را نشان می‌دهد و اعلان موقت را روی آن می‌گذارد.
 */
@Composable
fun PlanScreen(
  state: PlanUiState,
  onRetry: () -> Unit,
  onBell: () -> Unit,
  onGoHome: () -> Unit,
  onAdd: () -> Unit,
  onAddAt: (dayIndex: Int, hour: Int) -> Unit,
  onEdit: (UUID) -> Unit,
  onShare: () -> Unit,
  onDismissNotice: () -> Unit,
  onClose: () -> Unit,
) {
  // Back is always intercepted while this screen is composed, so a system back gesture runs
  // onClose instead of the default navigation.
  BackHandler(enabled = true, onBack = onClose)
  val colors = HamsafarTheme.colors

  Box(Modifier.fillMaxSize().background(colors.bg)) {
    Column(
      Modifier
        .verticalScroll(rememberScrollState())
        .padding(bottom = bottomBarClearance()),
    ) {
      ScreenHeader(
        title = stringResource(R.string.plan_title),
        onBell = onBell,
        trailing = state.data?.takeIf { it.tripId != null }?.let { { AddPlanFab(onAdd) } },
      )
      PlanBody(state, onRetry, onGoHome, onAddAt, onEdit, onShare)
    }
    // The banner is declared after the Column inside the Box, so it draws above the scrolled
    // content. It stays until the caller clears state.notice.
    state.notice?.let { notice ->
      PlanNotice(notice, state.noticeMessage, onDismissNotice)
    }
  }
}

@Composable
private fun PlanBody(
  state: PlanUiState,
  onRetry: () -> Unit,
  onGoHome: () -> Unit,
  onAddAt: (dayIndex: Int, hour: Int) -> Unit,
  onEdit: (UUID) -> Unit,
  onShare: () -> Unit,
) {
  val data = state.data
  // The branch order decides precedence. With loading=true and error=true, only LoadingState
  // shows. With error=true and no data, the error view wins over the no-trip view.
  when {
    state.loading -> LoadingState()
    state.error -> PlanError(onRetry)
    // Loaded data without a tripId is handled the same way as having no data at all.
    data == null || data.tripId == null -> NoPlanTrip(onGoHome)
    else -> Column(
      Modifier.padding(horizontal = 16.dp).padding(top = 12.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      // The chart gets the sharing flag together with the share, add-at-slot and edit callbacks,
      // so it can start a share or open a plan by its UUID.
      PlanChart(data, state.sharing, onShare, onAddAt, onEdit)
      UnscheduledPlans(
        items = data.items,
        members = data.members,
        currentUserId = data.currentUserId,
        onEdit = onEdit,
      )
    }
  }
}

@Composable
private fun AddPlanFab(onClick: () -> Unit) {
  val colors = HamsafarTheme.colors
  // The label is resolved here because stringResource is composable and cannot be called inside
  // the non-composable semantics lambda below.
  val add = stringResource(R.string.plan_add)
  Box(
    Modifier
      .size(44.dp)
      .clip(CircleShape)
      .background(colors.primary)
      .clickable(onClick = onClick)
      .semantics { contentDescription = add }
      .testTag("plan_add"),
    contentAlignment = Alignment.Center,
  ) {
    Icon(
      painterResource(R.drawable.ic_hs_add),
      null,
      Modifier.size(22.dp),
      tint = colors.onPrimary,
    )
  }
}

@Composable
private fun PlanError(onRetry: () -> Unit) {
  Column(
    Modifier.padding(24.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(stringResource(R.string.plan_error), color = HamsafarTheme.colors.muted)
    TextButton(onClick = onRetry) { Text(stringResource(R.string.plan_retry)) }
  }
}

@Composable
fun NoPlanTrip(onGoHome: () -> Unit) {
  NoTripState(
    message = stringResource(R.string.plan_no_trip),
    onGoHome = onGoHome,
    modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
  )
}

@Composable
private fun PlanNotice(notice: PlanNotice, detail: String?, onDismiss: () -> Unit) {
  val title = when (notice) {
    PlanNotice.ADDED -> stringResource(R.string.plan_added)
    PlanNotice.UPDATED -> stringResource(R.string.plan_updated)
    PlanNotice.REMOVED -> stringResource(R.string.plan_removed)
    PlanNotice.SHARED -> stringResource(R.string.plan_shared)
    PlanNotice.SHARE_FAILED -> stringResource(R.string.plan_share_failed)
    PlanNotice.DELETE_FAILED -> stringResource(R.string.plan_delete_failed)
  }
  val colors = HamsafarTheme.colors
  // اعلان پس از مدت کوتاهی خودبه‌خود بسته می‌شود.
  LaunchedEffect(notice, detail) {
    delay(NOTICE_MS)
    onDismiss()
  }
  // The colors are inverted: the banner background uses colors.text and its text uses colors.bg,
  // which sets it apart from the page.
  Row(
    Modifier
      .padding(horizontal = 16.dp, vertical = 12.dp)
      .fillMaxWidth()
      .clip(RoundedCornerShape(18.dp))
      .background(colors.text)
      .padding(12.dp)
      .testTag("plan_notice"),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      Modifier.size(40.dp).clip(CircleShape).background(colors.success),
      contentAlignment = Alignment.Center,
    ) {
      Icon(painterResource(R.drawable.ic_hs_check), null, Modifier.size(20.dp), tint = colors.surface)
    }
    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
      Text(title, fontWeight = FontWeight.Bold, color = colors.bg)
      if (detail != null) {
        Text(detail, style = MaterialTheme.typography.labelSmall, color = colors.bg.copy(alpha = 0.8f))
      }
    }
    Icon(
      painterResource(R.drawable.ic_hs_close),
      stringResource(R.string.plan_dismiss_notice),
      Modifier.size(36.dp).clip(CircleShape).clickable(onClick = onDismiss).padding(8.dp),
      tint = colors.bg,
    )
  }
}
