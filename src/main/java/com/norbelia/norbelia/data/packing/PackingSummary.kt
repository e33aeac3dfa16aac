package com.norbelia.norbelia.data.packing

/** Progress of the packing checklist: checked items, all items and the percentage done. */
data class PackingSummary(val done: Int, val total: Int, val percent: Int)
