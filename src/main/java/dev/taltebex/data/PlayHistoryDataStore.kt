/*
 * Defines the single preferences DataStore named play_history, which PlayHistoryStore reads and
 * writes through the application context.
 */
package dev.taltebex.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.playHistoryDataStore: DataStore<Preferences> by preferencesDataStore("play_history")
