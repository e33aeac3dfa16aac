package com.norbelia.norbelia.ui.packing

import com.norbelia.norbelia.data.packing.PackingData

/**
 * Every flag starts false except loading, so the first frame shows a load before any data arrives.
 */
data class PackingUiState(
    val loading: Boolean = true,
    val data: PackingData? = null,
    val error: Boolean = false,
    /** 항목 액션 실패. */
    val actionFailed: Boolean = false,
    /** 추가 in-flight. */
    val adding: Boolean = false,
    val personal: Boolean = false,
    /** 공유 요청 in-flight. */
    val sharing: Boolean = false,
    /** 공유 성공 플래그 — `dismissShared` 로 해제. */
    val shared: Boolean = false,
    /** 아래로 스와이프 새로고침 in-flight → `PullRefresh` 의 refreshing. */
    val refreshing: Boolean = false,
)
