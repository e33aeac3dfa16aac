package com.norbelia.norbelia.ui.scene

/** Animation play direction, mirroring the CSS animation-direction values. */
internal enum class Dir { Normal, Reverse, Alternate, AlternateReverse }
