/*
 * Describes a receipt change as three optional fields, each null by default; extraAmount uses the
 * JSON key extra_amount.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReceiptPatch(
    val venue: String? = null,
    @SerialName("extra_amount") val extraAmount: Long? = null,
    val assignees: List<ReceiptPatchAssigneesInner>? = null,
)
