/*
 * Decodes and encodes a notification with kotlinx.serialization; UUID and OffsetDateTime fields
 * are contextual, so the Json instance needs serializers registered for them.
 */
package com.norbelia.norbelia.data.api.models

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing trip_id or read_at keys decode as null.
 */
@Serializable
data class Notification(
    @Contextual val id: UUID,
    val kind: Kind,
    val title: String,
    val body: String,
    @SerialName("created_at") @Contextual val createdAt: OffsetDateTime,
    @SerialName("trip_id")  @Contextual val tripId: UUID? = null,
    @SerialName("read_at")  @Contextual val readAt: OffsetDateTime? = null,
) {
    /**
     * Kind is serialized by constant name, not by value, and an unlisted kind makes decoding fail.
     */
    @Serializable
    enum class Kind(val value: String) {
        poll_result("poll_result"),
        poll_new("poll_new"),
        expense_added("expense_added"),
        payment_recorded("payment_recorded"),
        message("message"),
        member_joined("member_joined"),
        trip_updated("trip_updated"),
    }
}
