package com.norbelia.norbelia.ui.plan

/** 일정 공유 결과 / 추가·수정·삭제 결과 안내. 화면이 문구로 매핑한다. */
enum class PlanNotice { SHARED, SHARE_FAILED, DELETE_FAILED, ADDED, UPDATED, REMOVED }
