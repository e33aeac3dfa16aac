package com.norbelia.norbelia.data.analytics

import com.norbelia.norbelia.data.api.models.EventRequest

/**
 * How a screen reports what it did. Every value passed in is folded through [code] before it
 * is sent.
 */
object Usage {
    /** Where events leave the device. Until it is set, events go nowhere. */
    @Volatile
    var sink: Analytics = Analytics.None

    /** An open of the app. [now] defaults to the current time. */
    fun appOpen(now: Long = System.currentTimeMillis()) {
        // Opens within the session gap of the last recorded one are not counted again.
        if (now - lastOpen < SESSION_GAP_MILLIS) return
        // lastOpen moves only on recorded opens. With the default clock the first open always
        // records, since lastOpen starts at 0. Opens at 0, 20 and 35 minutes record the first and
        // third.
        lastOpen = now
        sink.track(EventRequest.Name.app_open)
    }

    /** A screen was looked at. */
    fun screen(name: String) {
        sink.track(EventRequest.Name.screen_view, mapOf("screen" to code(name)))
    }

    /** Someone moved through onboarding. */
    fun step(step: String, action: String) {
        sink.track(EventRequest.Name.onboarding_step, mapOf("step" to code(step), "action" to code(action)))
    }

    /** A feature was used. */
    fun feature(name: String) {
        sink.track(EventRequest.Name.feature_used, mapOf("feature" to code(name)))
    }

    /** The invite flow moved one step. */
    fun invite(step: String) {
        sink.track(EventRequest.Name.invite_flow, mapOf("step" to code(step)))
    }

    /** A failure happened, named by where and what kind. */
    fun error(where: String, kind: String) {
        sink.track(EventRequest.Name.app_error, mapOf("where" to code(where), "kind" to code(kind)))
    }

    /** When the last app open was recorded. */
    @Volatile
    private var lastOpen: Long = 0L
}

/**
 * 30 * 60 * 1000 = 1,800,000 ms, so 30 minutes.
 */
private const val SESSION_GAP_MILLIS = 30 * 60 * 1000L
