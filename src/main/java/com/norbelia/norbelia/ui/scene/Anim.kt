package com.norbelia.norbelia.ui.scene

/** A keyframe animation: duration and delay in seconds, play direction and easing. */
internal class Anim(val duration: Float, val direction: Dir, val ease: (Float) -> Float, val delay: Float = 0f)
