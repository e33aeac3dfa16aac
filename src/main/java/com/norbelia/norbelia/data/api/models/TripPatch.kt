/*
 * Describes the JSON body of a partial trip update, with every field nullable and defaulting to
 * null, and snake_case keys set by SerialName. The date and decimal fields are Contextual, so the
 * Json instance in use must register serializers for LocalDate and BigDecimal.
 */
package com.norbelia.norbelia.data.api.models

import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Partial trip update; every field is optional.
@Serializable
data class TripPatch(
    val name: String? = null,
    val destination: String? = null,
    @SerialName("start_date") @Contextual val startDate: LocalDate? = null,
    @SerialName("length_days") val lengthDays: Int? = null,
    @SerialName("meet_label") val meetLabel: String? = null,
    @SerialName("meet_lat") @Contextual val meetLat: BigDecimal? = null,
    @SerialName("meet_lng") @Contextual val meetLng: BigDecimal? = null,
    @SerialName("meet_time") val meetTime: String? = null,
    @SerialName("simplify_debts") val simplifyDebts: Boolean? = null,
    val scene: Scene? = null,
) {
    /**
     * Each scene is encoded by its SerialName, and value holds the same string for use outside
     * serialization.
     */
    @Serializable
    enum class Scene(val value: String) {
        @SerialName("sea") sea("sea"),
        @SerialName("desert") desert("desert"),
        @SerialName("forest") forest("forest"),
        @SerialName("mountain") mountain("mountain"),
        @SerialName("city") city("city"),
    }
}
