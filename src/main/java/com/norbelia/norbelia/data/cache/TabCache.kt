package com.norbelia.norbelia.data.cache

/**
 * Per-tab "last good" cache. [read] returns the most recent snapshot or null on a cold cache;
 * [write] persists a fresh value.
 */
interface TabCache<T> {
    /**
     * Null means nothing is cached yet; callers must handle that case.
     */
    suspend fun read(): T?

    suspend fun write(value: T)

    suspend fun clear()
}
