/*
 * A single shared object that exposes playMessageSound as a no-argument callback.
 */
package com.norbelia.norbelia

import com.norbelia.norbelia.ui.chat.playMessageSound

internal object PlayMessageSoundRef : () -> Unit {
    override fun invoke() {
        playMessageSound()
    }
}
