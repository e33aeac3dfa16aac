/*
 * Models one trip expense for JSON via kotlinx.serialization; snake_case keys are mapped with
 * SerialName, and the UUID and OffsetDateTime fields need contextual serializers in the
 * SerializersModule.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Only receiptId has a default, so input may omit receipt_id; every other key is required.
 */
@Serializable
data class Expense(
    @Contextual val id: UUID,
    @SerialName("trip_id") @Contextual val tripId: UUID,
    val title: String,
    val amount: Long,
    @SerialName("payer_id") @Contextual val payerId: UUID,
    @SerialName("split_mode") val splitMode: SplitMode,
    @SerialName("created_by") @Contextual val createdBy: UUID,
    @SerialName("created_at") @Contextual val createdAt: OffsetDateTime,
    val shares: List<Share>,
    @SerialName("receipt_id") @Contextual val receiptId: UUID? = null
) {
    /**
     * Constants serialize by their names, not by value, since none has SerialName; here the two
     * match.
     */
    @Serializable
    enum class SplitMode(val value: String) {
        equal("equal"),
        unequal("unequal"),
        receipt("receipt")
    }
}
