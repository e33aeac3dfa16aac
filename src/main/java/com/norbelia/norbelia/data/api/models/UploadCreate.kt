/*
 * Serializable upload description that pairs a media type with a byte count sent as size_bytes.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadCreate(
    val mime: Mime,
    @SerialName("size_bytes")
    val sizeBytes: Long
) {
    /**
     * Each constant is written in JSON as the MIME string in its SerialName, and value holds the
     * same string for use outside serialization, so keep the two equal.
     */
    @Serializable
    enum class Mime(val value: String) {
        @SerialName("image/jpeg")
        imageSlashJpeg("image/jpeg"),
        @SerialName("image/png")
        imageSlashPng("image/png"),
        @SerialName("image/webp")
        imageSlashWebp("image/webp"),
        @SerialName("video/mp4")
        videoSlashMp4("video/mp4"),
        @SerialName("video/webm")
        videoSlashWebm("video/webm");
    }
}
