/*
 * Suspending bvid-to-aid lookup that hands off to FavoriteRepository.fetchAid and returns its
 * result unchanged, null included.
 */
package dev.taltebex.ui.player

import dev.taltebex.data.FavoriteRepository

internal class LoadRepliesAidFetcher(private val favoriteRepository: FavoriteRepository) : suspend (String) -> Long? {
    override suspend fun invoke(bvid: String): Long? {
        return favoriteRepository.fetchAid(bvid)
    }
}
