/*
 * Defines the serializable body of an event request: a required event name, plus optional platform
 * and string key-value data that default to null.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class EventRequest(
    val name: Name,
    val platform: Platform? = null,
    val data: Map<String, String>? = null,
) {
    /**
     * kotlinx.serialization encodes enum constants by their Kotlin names, not by value; each name
     * here equals its value, so both give the same string.
     */
    @Serializable
    enum class Name(val value: String) {
        sign_in("sign_in"),
        trip_created("trip_created"),
        member_invited("member_invited"),
        expense_added("expense_added"),
        receipt_scanned("receipt_scanned"),
        payment_recorded("payment_recorded"),
        poll_created("poll_created"),
        vote_cast("vote_cast"),
        message_sent("message_sent"),
        plan_item_added("plan_item_added"),
        packing_item_checked("packing_item_checked"),
        pwa_installed("pwa_installed"),
        app_open("app_open"),
        screen_view("screen_view"),
        onboarding_step("onboarding_step"),
        feature_used("feature_used"),
        invite_flow("invite_flow"),
        app_error("app_error");
    }

    /**
     * Follows the same rule as Name, so a new constant should keep its name and value identical.
     */
    @Serializable
    enum class Platform(val value: String) {
        android("android"),
        ios("ios"),
        web("web");
    }
}
