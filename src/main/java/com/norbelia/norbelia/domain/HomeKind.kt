/*
 * The six home states, in the order pickHomeFocus tries them.
 */
package com.norbelia.norbelia.domain

enum class HomeKind {
    During,
    WrapUp,
    Settled,
    Countdown,
    NextTrip,
    FirstTrip,
}
