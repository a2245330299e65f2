/*
 * Stand-in for Media3's MediaSession (media3-session): ties a player to the callback that accepts
 * controllers and answers their custom commands. There is no notification or lock screen here, so
 * the session activity is not used.
 */
package androidx.media3.session

import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import androidx.media3.common.Player
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class MediaSession private constructor(val player: Player, internal val callback: Callback) {

    /**
     * Does nothing, so controllers stay connected; Media3 disconnects every controller on release.
     */
    fun release() {}

    class Builder(context: Context, private val player: Player) {
        private var callback: Callback = object : Callback {}
        /**
         * Here the intent is dropped, while Media3 shows it as the session's activity.
         */
        fun setSessionActivity(pendingIntent: PendingIntent) = this
        fun setCallback(callback: Callback) = apply { this.callback = callback }
        fun build() = MediaSession(player, callback)
    }

    class ControllerInfo internal constructor(val packageName: String)

    class ConnectionResult private constructor(val availableSessionCommands: SessionCommands) {
        class AcceptedResultBuilder(session: MediaSession) {
            private var commands = SessionCommands.EMPTY
            fun setAvailableSessionCommands(availableSessionCommands: SessionCommands) =
                apply { commands = availableSessionCommands }
            fun build() = ConnectionResult(commands)
        }
    }

    interface Callback {
        fun onConnect(session: MediaSession, controller: ControllerInfo): ConnectionResult =
            ConnectionResult.AcceptedResultBuilder(session).build()

        fun onCustomCommand(
            session: MediaSession,
            controller: ControllerInfo,
            command: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> = Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
    }
}
