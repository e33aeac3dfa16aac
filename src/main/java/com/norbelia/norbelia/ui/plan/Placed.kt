package com.norbelia.norbelia.ui.plan

import com.norbelia.norbelia.data.api.models.PlanItem

/** 일정 항목과 그 항목이 배치된 레인. */
internal data class Placed(val item: PlanItem, val lane: Int)
