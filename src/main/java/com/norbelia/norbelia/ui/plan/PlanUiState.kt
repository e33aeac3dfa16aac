package com.norbelia.norbelia.ui.plan

import com.norbelia.norbelia.data.plan.PlanData

import java.util.UUID

/**
 * Defaults form the initial state: loading is true and data is null, while every other flag and
 * error starts cleared or null.
 */
data class PlanUiState(
    val loading: Boolean = true,
    val data: PlanData? = null,
    val error: Boolean = false,
    val notice: PlanNotice? = null,
    val noticeMessage: String? = null,
    val deletingId: UUID? = null,
    val sharing: Boolean = false,
    /** 수기 추가 요청을 기다리는 중. */
    val adding: Boolean = false,
    /** 직전 수기 추가가 실패. */
    val addError: Boolean = false,
    /** 편집/삭제 요청을 기다리는 중. */
    val editing: Boolean = false,
    /** 직전 편집 액션이 실패한 종류(저장/삭제). */
    val editError: PlanEditError? = null,
    /** 배경 갱신 중. */
    val refreshing: Boolean = false,
)
