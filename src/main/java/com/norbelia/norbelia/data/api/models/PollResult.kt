/*
 * Models a poll outcome as a kind and text; each kind constant is written to JSON as its
 * SerialName string.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PollResult(
    val kind: Kind,
    val text: String
) {
    @Serializable
    enum class Kind(val value: String) {
        @SerialName("none")
        none("none"),
        @SerialName("win")
        win("win"),
        @SerialName("tie")
        tie("tie");
    }
}
