/*
 * Four phases of the day that skyTime picks from a clock time.
 */
package com.norbelia.norbelia.ui.theme

enum class SkyTime { Dawn, Day, Sunset, Night }
