package com.norbelia.norbelia.ui.plan

/** 편집 액션 실패 종류 (저장/삭제). */
enum class PlanEditError { SAVE, DELETE }
