/*
 * Links one item ID to a list of user IDs under the JSON keys item_id and user_ids.
 */
package com.norbelia.norbelia.data.api.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReceiptPatchAssigneesInner(
    @SerialName("item_id") @Contextual val itemId: UUID,
    @SerialName("user_ids") val userIds: List<@Contextual UUID>,
)
