package com.norbelia.norbelia.domain

/**
 * One state per day: Countdown before the start, During inside the trip, Done afterwards.
 */
sealed interface TripPhase {
    /** پیش از شروع، daysLeft روز مانده. progress ≈ نسبت زمان گذشته از ساخت تا شروع. */
    data class Countdown(val daysLeft: Int, val progress: Float) : TripPhase
    /** سفر جاریه — "روز day از total". */
    data class During(val day: Int, val total: Int) : TripPhase
    /** سفر تمام شده. */
    data object Done : TripPhase
}
