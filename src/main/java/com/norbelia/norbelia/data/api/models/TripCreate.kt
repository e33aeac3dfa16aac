/*
 * Holds the fields sent to create a trip, mapped to snake_case JSON keys; only name, destination,
 * start date and length are required.
 */
package com.norbelia.norbelia.data.api.models

import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TripCreate(
    val name: String,
    val destination: String,
    @SerialName("start_date") @Contextual val startDate: LocalDate,
    @SerialName("length_days") val lengthDays: Int,
    @SerialName("meet_label") val meetLabel: String? = null,
    @SerialName("meet_lat") @Contextual val meetLat: BigDecimal? = null,
    @SerialName("meet_lng") @Contextual val meetLng: BigDecimal? = null,
    @SerialName("meet_time") val meetTime: String? = null,
    @SerialName("simplify_debts") val simplifyDebts: Boolean? = false,
    val scene: Scene? = null,
) {
    /**
     * Entries serialize by their entry names, which match their value strings.
     */
    @Serializable
    enum class Scene(val value: String) {
        sea("sea"),
        desert("desert"),
        forest("forest"),
        mountain("mountain"),
        city("city"),
    }
}
