package com.norbelia.norbelia.data.history

import com.norbelia.norbelia.data.api.models.Debt
import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.MySummary
import com.norbelia.norbelia.data.api.models.PlanItem
import com.norbelia.norbelia.data.api.models.Poll

/** Summary rows across the read-side endpoints of a single trip. */
data class TripRecap(
    val members: List<Member>,
    val expenseCount: Int,
    val polls: List<Poll>,
    val planItems: List<PlanItem>,
    val debts: List<Debt>,
    /** Null unless the recap was loaded with a summary. */
    val summary: MySummary?,
) {
    /**
     * Counts debt rows, not the amounts owed; this is zero when debts is empty.
     */
    val openDebts: Int get() = debts.size
}
