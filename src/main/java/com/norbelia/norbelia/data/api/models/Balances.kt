/*
 * Serializable balances payload: a simplified flag plus the list of Debt entries.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Balances(
    val simplified: Boolean,
    val debts: List<Debt>
)
