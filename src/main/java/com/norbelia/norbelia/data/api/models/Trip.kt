/*
 * Holds one trip as exchanged in JSON through kotlinx.serialization, mapping snake_case keys onto
 * Kotlin properties and the nested enums onto lowercase wire strings. The UUID, date, timestamp
 * and decimal fields are marked contextual, so decoding needs serializers for those types
 * registered in the Json instance's serializers module.
 */
package com.norbelia.norbelia.data.api.models

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The four meet properties and scene default to null, so payloads that omit those keys still
 * decode; every other key must be present.
 */
@Serializable
data class Trip(
    @SerialName("id") val id: @Contextual UUID,
    @SerialName("owner_id") val ownerId: @Contextual UUID,
    @SerialName("role") val role: Role,
    @SerialName("name") val name: String,
    @SerialName("destination") val destination: String,
    @SerialName("start_date") val startDate: @Contextual LocalDate,
    @SerialName("length_days") val lengthDays: Int,
    @SerialName("status") val status: Status,
    @SerialName("simplify_debts") val simplifyDebts: Boolean,
    @SerialName("created_at") val createdAt: @Contextual OffsetDateTime,
    @SerialName("meet_label") val meetLabel: String? = null,
    @SerialName("meet_lat") val meetLat: @Contextual BigDecimal? = null,
    @SerialName("meet_lng") val meetLng: @Contextual BigDecimal? = null,
    @SerialName("meet_time") val meetTime: String? = null,
    @SerialName("scene") val scene: Scene? = null,
) {
    /**
     * Serialization reads the SerialName annotation, while the value property holds the same
     * string separately, so both must change together.
     */
    @Serializable
    enum class Status(val value: String) {
        @SerialName("active") active("active"),
        @SerialName("archived") archived("archived"),
    }

    @Serializable
    enum class Role(val value: String) {
        @SerialName("owner") owner("owner"),
        @SerialName("member") member("member"),
    }

    @Serializable
    enum class Scene(val value: String) {
        @SerialName("sea") sea("sea"),
        @SerialName("desert") desert("desert"),
        @SerialName("forest") forest("forest"),
        @SerialName("mountain") mountain("mountain"),
        @SerialName("city") city("city"),
    }
}
