/*
 * Pairs a nullable start and end slot, compared by value as a data class.
 */
package com.norbelia.norbelia.data.plan

data class SlotRange(val start: Int?, val end: Int?)
