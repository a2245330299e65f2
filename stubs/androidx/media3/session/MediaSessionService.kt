/*
 * Stand-in for Media3's MediaSessionService (media3-session). There is no binder here: a
 * MediaController connects in-process. The first connection creates the named service, attaches it
 * to the application context and runs its onCreate; later ones reuse it. Each connection asks
 * onGetSession for the session.
 */
package androidx.media3.session

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder

abstract class MediaSessionService : Service() {

    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    override fun onBind(intent: Intent?): IBinder? = null

    internal companion object {
        private var application: Context? = null
        private val services = HashMap<String, MediaSessionService>()

        /** One service per class for the current application; a new application starts afresh. */
        @Synchronized
        fun sessionFor(context: Context, component: ComponentName, controller: MediaSession.ControllerInfo): MediaSession? {
            val app = context.applicationContext
            if (app !== application) {
                services.clear()
                application = app
            }
            val service = services.getOrPut(component.className) {
                val type = Class.forName(component.className, true, MediaSessionService::class.java.classLoader)
                (type.getDeclaredConstructor().newInstance() as MediaSessionService).also { it.start(app) }
            }
            return service.onGetSession(controller)
        }
    }

    private fun start(base: Context) {
        attachBaseContext(base)
        onCreate()
    }
}
