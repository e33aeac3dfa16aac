/*
 * Defines three stages, declared in the order Full, LosersGone, Done, so their ordinals follow
 * that order.
 */
package com.norbelia.norbelia.ui.polls

internal enum class FoldStage {
    Full,
    LosersGone,
    Done
}
