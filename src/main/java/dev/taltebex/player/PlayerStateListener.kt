/*
 * Pushes a PlayerState snapshot of the controller into the producer channel on every event batch
 * and on every video size change.
 */
package dev.taltebex.player

import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.session.MediaController
import kotlinx.coroutines.channels.ProducerScope

internal class PlayerStateListener(
    private val scope: ProducerScope<PlayerState>,
    private val ctrl: MediaController,
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        // trySend never suspends the callback, so a snapshot the channel can't take is dropped.
        scope.trySend(ctrl.toState())
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        scope.trySend(ctrl.toState())
    }
}
