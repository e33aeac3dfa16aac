package com.norbelia.norbelia.data.cache

import com.norbelia.norbelia.data.api.infrastructure.Serializer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

/**
 * Tab caches kept as one JSON file per key in [dir]. A missing or unreadable file reads as
 * nothing cached.
 */
class DiskCache(private val dir: File) {
    fun <T> of(key: String, serializer: KSerializer<T>): TabCache<T> = object : TabCache<T> {
        private val file = File(dir, "$key.json")

        override suspend fun read(): T? = withContext(Dispatchers.IO) {
            runCatching { Serializer.kotlinxSerializationJson.decodeFromString(serializer, file.readText()) }.getOrNull()
        }

        override suspend fun write(value: T) = withContext(Dispatchers.IO) {
            dir.mkdirs()
            file.writeText(Serializer.kotlinxSerializationJson.encodeToString(serializer, value))
        }

        override suspend fun clear() {
            withContext(Dispatchers.IO) { file.delete() }
        }
    }

    /** Drops every tab's cache (sign-out). */
    fun clear() {
        dir.deleteRecursively()
    }
}
