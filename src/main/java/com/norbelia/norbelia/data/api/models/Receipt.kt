/*
 * Models a trip's receipt for JSON, with line items, an extra amount, OCR state and a venue that
 * decodes as null when the key is absent; UUID fields need a contextual serializer in the Json
 * instance.
 */
package com.norbelia.norbelia.data.api.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Receipt(
    @Contextual val id: UUID,
    @Contextual @SerialName("trip_id") val tripId: UUID,
    @SerialName("extra_amount") val extraAmount: Long,
    @SerialName("ocr_status") val ocrStatus: OcrStatus,
    val items: List<ReceiptItem>,
    val venue: String? = null,
) {
    /**
     * kotlinx.serialization encodes each constant by its name, which here equals its value string.
     */
    @Serializable
    enum class OcrStatus(val value: String) {
        pending("pending"),
        done("done"),
        failed("failed"),
        manual("manual"),
    }
}
