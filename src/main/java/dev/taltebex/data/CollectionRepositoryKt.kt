/*
 * Holds string helpers for cleaning API fields, plus a Preferences DataStore named "collections"
 * on Context.
 */
@file:JvmName("CollectionRepositoryKt")

package dev.taltebex.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val Context.collectionDataStore: DataStore<Preferences> by preferencesDataStore(name = "collections")

/**
 * Drops every angle-bracket tag, so "<em>Song</em> A" becomes "Song A".
 */
internal fun String.stripEmTags(): String = replace(Regex("<[^>]+>"), "")

internal fun String.fixProtocol(): String? = when { isBlank() -> null; startsWith("//") -> "https:$this"; startsWith("http://") -> replaceFirst("http://", "https://"); else -> this }
