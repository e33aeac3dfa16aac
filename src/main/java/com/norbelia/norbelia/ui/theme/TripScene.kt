package com.norbelia.norbelia.ui.theme

/** The five trip "scene" palettes. */
enum class TripScene { Sea, Desert, Forest, Mountain, City }
