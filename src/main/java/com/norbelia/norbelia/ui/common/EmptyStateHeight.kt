package com.norbelia.norbelia.ui.common

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 빈 패널/빈 폴더 카드의 카드 높이 계산용 헤더 상수. */
private const val HEADER_BASE_DP = 48
private val BREADCRUMB_ROW_DP = 44.dp
private val HEADER_CARD_GAP_DP = 8.dp
private val PANEL_TOP_DP = 12.dp
private val EMPTY_CARD_MIN_HEIGHT_DP = 240.dp

/**
 * 빈 패널의 카드 높이를 계산한다.
 *
 * 화면 높이에서 상단 헤더 영역과 하단 바 여백을 뺀 값이며,
 * 최소 [EMPTY_CARD_MIN_HEIGHT_DP] 이다.
 */
@Composable
fun emptyStateHeight(): Dp {
    val density = LocalDensity.current
    val screenHeightDp = with(density) {
        LocalWindowInfo.current.containerSize.height.toDp()
    }

    val insets = WindowInsets.statusBars.asPaddingValues()
    // The header is at least 48dp, even when the status bar inset is smaller or zero.
    val statusInsetDp = maxOf(insets.calculateTopPadding(), HEADER_BASE_DP.dp)

    // With a 24dp inset: 48 + 44 + 8 + 12 = 112dp above the card.
    val contentTopDp = statusInsetDp + BREADCRUMB_ROW_DP + HEADER_CARD_GAP_DP + PANEL_TOP_DP
    val floatingInsetDp = bottomBarClearance()
    // On short windows the height is held at 240dp, so the card can be taller than the space left.
    return (screenHeightDp - contentTopDp - floatingInsetDp).coerceAtLeast(EMPTY_CARD_MIN_HEIGHT_DP)
}
