/* Stand-in for Media3's SessionToken (media3-session): names the MediaSessionService to connect to. */
package androidx.media3.session

import android.content.ComponentName
import android.content.Context

class SessionToken(context: Context, internal val componentName: ComponentName)
