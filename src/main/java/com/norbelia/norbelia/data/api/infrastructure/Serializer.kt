package com.norbelia.norbelia.data.api.infrastructure

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/**
 * The Json every model goes through. The models mark UUID, OffsetDateTime, LocalDate and
 * BigDecimal as @Contextual; they are registered here as ISO strings (BigDecimal as a plain
 * decimal string; isLenient also takes it unquoted).
 */
object Serializer {
    val kotlinxSerializationJson: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = false
        serializersModule = SerializersModule {
            contextual(UUID::class, StringSerializer("java.util.UUID", UUID::toString, UUID::fromString))
            contextual(OffsetDateTime::class, StringSerializer("java.time.OffsetDateTime", OffsetDateTime::toString, OffsetDateTime::parse))
            contextual(LocalDate::class, StringSerializer("java.time.LocalDate", LocalDate::toString, LocalDate::parse))
            contextual(BigDecimal::class, StringSerializer("java.math.BigDecimal", BigDecimal::toPlainString, ::BigDecimal))
        }
    }
}

private class StringSerializer<T : Any>(
    name: String,
    private val write: (T) -> String,
    private val read: (String) -> T,
) : KSerializer<T> {
    override val descriptor = PrimitiveSerialDescriptor(name, PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(write(value))
    override fun deserialize(decoder: Decoder): T = read(decoder.decodeString())
}
