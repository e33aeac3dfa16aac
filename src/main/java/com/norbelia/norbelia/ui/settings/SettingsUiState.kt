package com.norbelia.norbelia.ui.settings

import java.util.UUID

/** State of the settings screen. */
data class SettingsUiState(
    val loading: Boolean = true,
    val phone: String = "",
    val email: String = "",
    val displayName: String = "",
    val username: String = "",
    val savedUsername: String = "",
    val usernameError: UsernameError? = null,
    val usernameSaved: Boolean = false,
    val savingUsername: Boolean = false,
    val darkMode: Boolean = false,
    val chatBadge: Boolean = true,
    val bellBadge: Boolean = true,
    val loadError: Boolean = false,
    /** The in-flight avatar upload's id. */
    val avatarUploadId: UUID? = null,
    /** Avatar upload started but no progress known yet. */
    val avatarBusy: Boolean = false,
    /** Avatar upload progress, or null while it is not known. */
    val avatarProgress: Float? = null,
    val avatarError: AvatarError? = null,
    val refreshing: Boolean = false,
)
