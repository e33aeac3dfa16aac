/*
 * Declares the preferences DataStore, stored under a fixed file name, that DataStoreSessionStore
 * reads and writes.
 */
package com.norbelia.norbelia.data.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore("hamsafar_session")
