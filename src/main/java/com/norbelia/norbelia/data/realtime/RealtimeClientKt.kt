package com.norbelia.norbelia.data.realtime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Derives a "reconnected" signal from a connection-state flow: emits Unit for each
 * `true` that arrives after a first `true` has already been seen (so the very first
 * connect does not fire).
 */
fun Flow<Boolean>.reconnects(): Flow<Unit> = flow {
    // Never reset on false, so every true after the first fires, even repeated trues.
    var wasUp = false
    collect { up ->
        if (up && wasUp) emit(Unit)
        if (up) wasUp = true
    }
}
