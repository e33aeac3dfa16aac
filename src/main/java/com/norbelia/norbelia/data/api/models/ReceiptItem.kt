/*
 * Serializable record with an id, name, quantity, total, position and a list of assignee UUIDs;
 * the id and each assignee need a registered contextual UUID serializer.
 */
package com.norbelia.norbelia.data.api.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class ReceiptItem(
    val id: @Contextual UUID,
    val name: String,
    val qty: Int,
    val total: Long,
    val position: Int,
    val assignees: List<@Contextual UUID>,
)
