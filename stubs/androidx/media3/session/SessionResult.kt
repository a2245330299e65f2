/* Stand-in for Media3's SessionResult (media3-session): a result code and extras. */
package androidx.media3.session

import android.os.Bundle

class SessionResult(val resultCode: Int, val extras: Bundle = Bundle.EMPTY) {
    companion object {
        const val RESULT_SUCCESS = 0
        const val RESULT_ERROR_PERMISSION_DENIED = -4
        const val RESULT_ERROR_NOT_SUPPORTED = -6
    }
}
