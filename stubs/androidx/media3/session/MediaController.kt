/*
 * Stand-in for Media3's MediaController (media3-session). buildAsync connects in-process to the
 * session of the token's MediaSessionService (see there) through the session callback's onConnect.
 * The controller reads and drives the session's player directly, so it mirrors it synchronously,
 * and its listeners hear the player's events. Custom commands go to the callback's onCustomCommand
 * when onConnect made them available. Releasing a controller leaves the service and player running.
 */
package androidx.media3.session

import android.content.Context
import android.os.Bundle
import androidx.media3.common.Player
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CopyOnWriteArrayList

class MediaController private constructor(
    private val session: MediaSession,
    private val info: MediaSession.ControllerInfo,
    private val commands: SessionCommands,
) : Player by session.player {

    private val listeners = CopyOnWriteArrayList<Player.Listener>()

    @Volatile var isConnected = true
        private set

    override fun addListener(listener: Player.Listener) {
        listeners += listener
        session.player.addListener(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners -= listener
        session.player.removeListener(listener)
    }

    override fun release() {
        isConnected = false
        listeners.forEach(::removeListener)
    }

    fun sendCustomCommand(command: SessionCommand, args: Bundle): ListenableFuture<SessionResult> =
        if (commands.contains(command)) session.callback.onCustomCommand(session, info, command, args)
        else Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED))

    class Builder(private val context: Context, private val token: SessionToken) {
        fun buildAsync(): ListenableFuture<MediaController> = try {
            val info = MediaSession.ControllerInfo(context.packageName)
            val session = MediaSessionService.sessionFor(context, token.componentName, info)
                ?: throw SecurityException("${token.componentName.className} gave no session")
            val result = session.callback.onConnect(session, info)
            Futures.immediateFuture(MediaController(session, info, result.availableSessionCommands))
        } catch (e: Exception) {
            Futures.immediateFailedFuture(e)
        }
    }
}
