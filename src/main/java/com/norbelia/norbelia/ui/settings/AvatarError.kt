/*
 * Defines four error kinds as a plain enum: TYPE, SIZE, NETWORK, SERVER.
 */
package com.norbelia.norbelia.ui.settings

enum class AvatarError { TYPE, SIZE, NETWORK, SERVER }
