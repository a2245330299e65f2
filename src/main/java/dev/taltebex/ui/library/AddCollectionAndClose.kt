/*
 * Closes the add-collection state only if the model reports the add succeeded.
 */
package dev.taltebex.ui.library

import androidx.compose.runtime.MutableState

suspend fun addCollectionAndClose(model: LibraryViewModel, text: String, showAddCollection: MutableState<Boolean>) {
    if (model.addCollection(text)) showAddCollection.value = false
}
