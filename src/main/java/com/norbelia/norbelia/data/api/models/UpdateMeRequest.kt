/*
 * Serializable request body whose one field is sent under the JSON key display_name.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateMeRequest(
    @SerialName("display_name")
    val displayName: String
)
