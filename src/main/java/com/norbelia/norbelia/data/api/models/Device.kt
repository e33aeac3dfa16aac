/*
 * Serializable model pairing a device UUID with its platform.
 */
package com.norbelia.norbelia.data.api.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Encoding and decoding need a contextual UUID serializer registered in the serializer module.
 */
@Serializable
data class Device (
    @Contextual val id: UUID,
    val platform: Platform
) {
    /**
     * Serialized by constant name, which here equals each value string.
     */
    @Serializable
    enum class Platform(val value: String) {
        android("android"),
        web("web"),
    }

}
