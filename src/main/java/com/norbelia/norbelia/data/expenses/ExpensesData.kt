/*
 * Bundles one trip's expense state into a single serializable value: expenses, debts, payments and
 * members, plus simplify and closed flags.
 */
package com.norbelia.norbelia.data.expenses

import com.norbelia.norbelia.data.api.models.Debt
import com.norbelia.norbelia.data.api.models.Expense
import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.Payment
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * The UUID fields are contextual, so a UUID serializer must be registered in the serializers
 * module; currentUserId and closed may be missing from input and default to null and false.
 */
@Serializable
data class ExpensesData(
    @Contextual val tripId: UUID?,
    val simplify: Boolean,
    val expenses: List<Expense>,
    val debts: List<Debt>,
    val payments: List<Payment>,
    val members: List<Member>,
    @Contextual val currentUserId: UUID? = null,
    val closed: Boolean = false
)
