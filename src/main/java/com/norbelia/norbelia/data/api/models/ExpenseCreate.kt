/*
 * Describes the JSON body for creating an expense, with snake_case keys set by SerialName; UUID
 * fields are Contextual, so the Json instance needs a registered UUID serializer.
 */
package com.norbelia.norbelia.data.api.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExpenseCreate(
    val title: String,
    @SerialName("payer_id") @Contextual val payerId: UUID,
    @SerialName("split_mode") val splitMode: SplitMode,
    val amount: Long? = null,
    val participants: List<@Contextual UUID>? = null,
    val shares: List<Share>? = null,
    @SerialName("receipt_id") @Contextual val receiptId: UUID? = null,
) {
    /**
     * Entries serialize under their lowercase names, which each value string repeats.
     */
    @Serializable
    @Suppress("EnumEntryName", "unused")
    enum class SplitMode(val value: String) {
        equal("equal"),
        unequal("unequal"),
        receipt("receipt"),
    }
}
