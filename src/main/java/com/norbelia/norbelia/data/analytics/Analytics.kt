package com.norbelia.norbelia.data.analytics

import com.norbelia.norbelia.data.api.models.EventRequest

/**
 * Wherever a product event is recorded. App code calls only [Usage]; the destination is behind
 * this interface.
 */
interface Analytics {
    /** Record [event]. [data] is a small payload; see [code] for allowed values. */
    fun track(event: EventRequest.Name, data: Map<String, String> = emptyMap())

    /**
     * Used as the default sink, so tracking calls made before setup do nothing instead of failing.
     */
    companion object {
        /** A sink that records nothing. */
        val None: Analytics = object : Analytics {
            override fun track(event: EventRequest.Name, data: Map<String, String>) = Unit
        }
    }
}
