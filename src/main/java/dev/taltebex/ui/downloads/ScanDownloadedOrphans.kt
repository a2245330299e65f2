/*
 * Delegates orphan scanning entirely to the downloaded store's scanOrphans.
 */
package dev.taltebex.ui.downloads

import dev.taltebex.TalteBexApp

suspend fun scanDownloadedOrphans(app: TalteBexApp) {
    app.downloadedStore.scanOrphans()
}
