package com.norbelia.norbelia.ui.chat

import android.media.AudioManager
import android.media.ToneGenerator

private const val SOUND_VOLUME = 60 // 0-100
private const val SOUND_MS = 150

/** Best-effort in-chat message sound; silently no-ops if the tone can't be played. */
fun playMessageSound() {
    runCatching {
        val gen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, SOUND_VOLUME)
        gen.startTone(ToneGenerator.TONE_PROP_ACK, SOUND_MS)
        // Release after the tone finishes, on a separate thread.
        Thread {
            // Sleep twice the tone length so release never cuts the tone short, off the caller's
            // thread.
            Thread.sleep((SOUND_MS * 2).toLong())
            gen.release()
        }.start()
    }
}
