/*
 * Request body for editing a message; unlike creation, the new body text is required.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageEdit(@SerialName("body") val body: String)
