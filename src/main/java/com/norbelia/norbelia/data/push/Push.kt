package com.norbelia.norbelia.data.push

/**
 * Shared constants between FCM and the notification drawing.
 */

/** Channel for trip updates. */
const val PUSH_CHANNEL = "norbelia_trips"

/**
 * Extra keys on the intent a notification opens when tapped.
 */
const val EXTRA_KIND = "kind"

const val EXTRA_TRIP = "trip_id"
