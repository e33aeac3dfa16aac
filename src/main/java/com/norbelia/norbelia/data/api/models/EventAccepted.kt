/*
 * Models an acceptance reply whose status is always accepted.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventAccepted(
    val status: Status,
) {
    @Serializable
    enum class Status(val value: String) {
        /**
         * Decoding any other status string throws an exception.
         */
        @SerialName("accepted") accepted("accepted"),
    }
}
