/*
 * Checks pasted login cookies against the user's profile and reports the result through Compose
 * state that the caller owns.
 */
package dev.taltebex.ui.library

import androidx.compose.runtime.MutableState
import dev.taltebex.data.auth.AuthStore
import dev.taltebex.data.auth.QrLogin
import kotlinx.coroutines.CancellationException

// Saves the pasted cookies, then checks them by fetching the profile; invalid cookies are logged out again.
internal suspend fun cookieLogin(
    authStore: AuthStore,
    parsed: AuthStore.ParsedCookie,
    onDone: () -> Unit,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    authStore.saveCookies(parsed.sessData, parsed.biliJct, parsed.dedeUserId)
    // runCatching turns any exception from fetchProfile into null, so both a failed request and a
    // profile without uname take the error-and-logout branch; a cancellation is passed on instead.
    val profile = runCatching { QrLogin.fetchProfile() }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    if (profile?.uname == null) {
        errorState.value = "Cookie 无效或已过期(nav 校验失败),请重新复制"
        authStore.logout()
    } else {
        authStore.saveProfile(
            profile.uname,
            profile.face,
            profile.vipLabel,
            profile.level,
            profile.coin,
        )
        onDone()
    }
    // Runs after either branch, so the busy flag ends whether the login succeeded or failed.
    busyState.value = false
}
