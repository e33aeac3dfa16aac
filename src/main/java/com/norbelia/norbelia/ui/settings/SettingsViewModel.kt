package com.norbelia.norbelia.ui.settings

import com.norbelia.norbelia.AppState
import com.norbelia.norbelia.data.analytics.Usage
import com.norbelia.norbelia.data.api.models.Me
import com.norbelia.norbelia.data.api.models.Settings
import com.norbelia.norbelia.data.api.models.SettingsPatch
import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.cache.TabCache
import com.norbelia.norbelia.data.chat.uploadMime
import com.norbelia.norbelia.data.profile.ProfileRepository
import com.norbelia.norbelia.data.profile.ProfileSnapshot
import com.norbelia.norbelia.domain.isValidUsername
import com.norbelia.norbelia.domain.normalizeUsername
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val PROGRESS_STEP = 0.01f

/** The largest profile photo, 5 MiB. */
internal const val AVATAR_MAX_BYTES = 5_242_880

/**
 * Settings screen: profile, username, profile photo and theme.
 */
class SettingsViewModel(
  private val repository: ProfileRepository,
  private val appState: AppState,
  private val scope: CoroutineScope,
  /** Called after the username or the profile photo changed. */
  private val onProfileChanged: () -> Unit = {},
  /** The last fetched profile, persisted; a later visit opens on it. */
  private val cache: TabCache<ProfileSnapshot>? = null,
) {
  private val _state = MutableStateFlow(SettingsUiState())
  val state: StateFlow<SettingsUiState> = _state.asStateFlow()

  // When /me last loaded successfully; drives [refreshIfStale].
  private var loadedAt = 0L

  init {
    // Paint the cached copy first and refetch; without a cache, load with the
    // spinner.
    scope.launch {
      val snap = cache?.read()
      // A missing cache and an empty cache both take the spinner path.
      if (snap == null) {
        load()
      } else {
        _state.update {
          it.copy(
            loading = false,
            phone = snap.phone,
            email = snap.email,
            displayName = snap.displayName,
            savedUsername = snap.username,
            username = snap.username,
            darkMode = snap.darkMode,
            chatBadge = snap.chatBadge,
            bellBadge = snap.bellBadge,
            avatarUploadId = snap.avatarUploadId,
          )
        }
        // Apply the cached theme before /me arrives.
        appState.setDarkMode(snap.darkMode)
        // The server copy may have changed since it was cached: refetch.
        refresh()
      }
    }
  }

  /** Persist what a load just fetched, so the next visit paints it. */
  private suspend fun remember(me: Me) {
    cache?.write(
      ProfileSnapshot(
        phone = displayPhone(me.phone),
        email = me.email.orEmpty(),
        displayName = me.displayName,
        username = me.username.orEmpty(),
        darkMode = me.settings.theme == Settings.Theme.dark,
        chatBadge = me.settings.chatBadge,
        bellBadge = me.settings.bellBadge,
        avatarUploadId = me.avatarUploadId,
      ),
    )
  }

  /**
   * Reconcile with the server while a cached copy is already on screen. After
   * a failed load this loads again instead. Phone and username are left as
   * they are on screen.
   */
  fun refresh() {
    // A load in flight is already fetching /me, and a second fetch would race it.
    if (_state.value.loading) return
    // After a failed load nothing is on screen to reconcile, so the full load with its spinner
    // runs instead.
    if (_state.value.loadError) return load()
    _state.update { it.copy(refreshing = true) }
    scope.launch {
      try {
        val me = repository.loadMe()
        loadedAt = System.currentTimeMillis()
        remember(me)
        appState.setDarkMode(me.settings.theme == Settings.Theme.dark)
        _state.update {
          it.copy(
            refreshing = false,
            displayName = me.displayName,
            email = me.email.orEmpty(),
            darkMode = me.settings.theme == Settings.Theme.dark,
            chatBadge = me.settings.chatBadge,
            bellBadge = me.settings.bellBadge,
            avatarUploadId = me.avatarUploadId,
          )
        }
      } catch (_: ApiFailure) {
        // The cached copy stays on screen.
        _state.update { it.copy(refreshing = false) }
      } catch (_: IOException) {
        _state.update { it.copy(refreshing = false) }
      }
    }
  }

  /** Refresh when the last successful load is older than 30 seconds. */
  fun refreshIfStale() {
    // `loadedAt` stays 0 until a load succeeds, so a screen that never loaded always counts as
    // stale. A load 31 seconds ago refreshes; one 20 seconds ago does not.
    if (System.currentTimeMillis() - loadedAt > 30_000L) refresh()
  }

  fun load() {
    _state.update { it.copy(loading = true, loadError = false) }
    scope.launch {
      try {
        val me = repository.loadMe()
        loadedAt = System.currentTimeMillis()
        remember(me)
        // The theme follows the server's setting even when it differs from the cached one applied
        // earlier.
        appState.setDarkMode(me.settings.theme == Settings.Theme.dark)
        _state.update {
          it.copy(
            loading = false,
            phone = displayPhone(me.phone),
            email = me.email.orEmpty(),
            displayName = me.displayName,
            savedUsername = me.username.orEmpty(),
            username = me.username.orEmpty(),
            darkMode = me.settings.theme == Settings.Theme.dark,
            chatBadge = me.settings.chatBadge,
            bellBadge = me.settings.bellBadge,
            avatarUploadId = me.avatarUploadId,
          )
        }
      } catch (_: ApiFailure) {
        // loadError makes the next refresh() fall back to a full load.
        _state.update { it.copy(loadError = true, loading = false) }
      } catch (_: IOException) {
        _state.update { it.copy(loadError = true, loading = false) }
      }
    }
  }

  /**
   * Upload a picked photo as the new profile photo. Type and size (at most
   * 5 MiB, not empty) are checked before the upload.
   */
  fun pickAvatar(contentType: String?, bytes: ByteArray) {
    if (_state.value.avatarBusy) return
    val mime = uploadMime(contentType)
    val error = when {
      mime == null -> AvatarError.TYPE
      // AVATAR_MAX_BYTES is 5 × 1024 × 1024, so a file of exactly 5 MiB is accepted and one byte
      // more is rejected.
      bytes.isEmpty() || bytes.size > AVATAR_MAX_BYTES -> AvatarError.SIZE
      else -> null
    }
    // `mime == null` is checked again so the compiler knows `mime` is non-null in the upload call
    // below; `error` alone would not narrow it.
    if (error != null || mime == null) {
      _state.update { it.copy(avatarError = error) }
      return
    }
    changeAvatar {
      repository.uploadAvatar(mime, bytes) { fraction ->
        // Throttle progress updates to steps of at least 1%.
        val last = _state.value.avatarProgress ?: 0f
        // With 0.30 shown, 0.305 is dropped and 0.31 is applied. Reaching 1f always repaints, so
        // the bar never stops just short of full.
        if (fraction - last >= PROGRESS_STEP || fraction >= 1f) {
          _state.update { s -> s.copy(avatarProgress = fraction) }
        }
      }
    }
  }

  /** Remove the profile photo. */
  fun removeAvatar() {
    if (_state.value.avatarBusy) return
    changeAvatar { repository.removeAvatar() }
  }

  /** One guarded path for both directions: busy, then save, then repaint. */
  private fun changeAvatar(call: suspend () -> Me) {
    // Busy is set before the launch, so a second tap in the same frame hits the avatarBusy guard.
    _state.update {
      it.copy(avatarBusy = true, avatarProgress = null, avatarError = null)
    }
    scope.launch {
      try {
        val me = call()
        _state.update {
          it.copy(
            avatarBusy = false, avatarProgress = null, avatarUploadId = me.avatarUploadId,
          )
        }
        // Runs only after a successful change; failures leave listeners untouched.
        onProfileChanged()
      } catch (_: ApiFailure) {
        _state.update { it.copy(avatarBusy = false, avatarProgress = null, avatarError = AvatarError.SERVER) }
      } catch (_: IOException) {
        _state.update { it.copy(avatarBusy = false, avatarProgress = null, avatarError = AvatarError.NETWORK) }
      }
    }
  }

  /** Edits the username field; it is normalised on save. */
  fun onUsernameChanged(input: String) {
    // Any edit clears the error and the saved tick from the previous attempt.
    _state.update { it.copy(username = input, usernameError = null, usernameSaved = false) }
  }

  fun saveUsername() {
    val value = _state.value
    // The normalised text is what gets compared, so an edit that normalises to the saved name
    // saves nothing.
    val candidate = normalizeUsername(value.username)
    // An unchanged username or a save already in flight is a no-op.
    if (candidate == value.savedUsername || value.savingUsername) return
    if (!isValidUsername(candidate)) {
      _state.update { it.copy(usernameError = UsernameError.INVALID) }
      return
    }
    // Set before launching, so a repeated save sees savingUsername and returns early.
    _state.update { it.copy(savingUsername = true, usernameError = null) }
    scope.launch {
      try {
        val me = repository.setUsername(candidate)
        // The saved username is the server's copy.
        _state.update {
          // The field shows the normalised candidate while savedUsername takes the server's value.
          // If the two differ, a later save is not a no-op.
          it.copy(
            savingUsername = false,
            savedUsername = me.username.orEmpty(),
            username = candidate,
            usernameSaved = true,
          )
        }
        onProfileChanged()
      } catch (_: ApiFailure) {
        _state.update { it.copy(savingUsername = false, usernameError = UsernameError.SERVER) }
      } catch (_: IOException) {
        _state.update { it.copy(savingUsername = false, usernameError = UsernameError.NETWORK) }
      }
    }
  }

  /** Apply the theme at once and PATCH it; rolled back on failure. */
  fun setDarkMode(on: Boolean) {
    Usage.feature(if (on) "theme_dark" else "theme_light")
    // The rollback restores the opposite of `on`, which matches the theme before the toggle only
    // when the toggle actually changed it.
    val previous = on.not()
    val theme = if (on) SettingsPatch.Theme.dark else SettingsPatch.Theme.light
    _state.update { it.copy(darkMode = on) }
    appState.setDarkMode(on)
    patch(SettingsPatch(theme = theme)) {
      _state.update { s -> s.copy(darkMode = previous) }
      appState.setDarkMode(previous)
    }
  }

  fun signOut() {
    scope.launch {
      // The app state switches to signed-out only after the repository call returns.
      repository.signOut()
      appState.onSignedOut()
    }
  }

  private fun patch(body: SettingsPatch, rollback: () -> Unit) {
    scope.launch {
      try {
        repository.updateSettings(body)
      } catch (_: ApiFailure) {
        rollback()
      } catch (_: IOException) {
        rollback()
      }
    }
  }

  /** Show local-leading `0…` rather than the server's `+98…`. */
  private fun displayPhone(phone: String): String =
    phone.replace("+98", "0")
}
