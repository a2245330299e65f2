/*
 * Drives the QR-code login screen and keeps its UI state in step with the stored session.
 * startLogin gets a QR key, renders it as a bitmap and polls until a terminal result, saving
 * cookies and profile into authStore. The init collector turns logged-in sessions from authStore
 * into LoggedIn states, and once per ViewModel it rotates cookies and revalidates the profile.
 * Both paths write the same _state.
 */
package dev.taltebex.ui.login

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import dev.taltebex.data.auth.AuthStore
import dev.taltebex.data.auth.CookieRefresh
import dev.taltebex.data.auth.QrLogin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LoginViewModel(val authStore: AuthStore) : ViewModel() {

    private val _state = MutableStateFlow<LoginUiState>(LoginUiState.Idle)
    val state: StateFlow<LoginUiState> = _state.asStateFlow()
    /**
     * Set before any suspending call, so emissions that arrive during or after the one-time
     * refresh do not start it again.
     */
    private var profileRefreshed = false

    init {
        // Mirror the stored session. On the first logged-in emission, refresh the
        // cookies (when possible) and the profile once.
        viewModelScope.launch {
            authStore.state.collect { s ->
                if (s.isLoggedIn) {
                    _state.value = LoginUiState.LoggedIn(
                        s.uname ?: "已登录", s.vipLabel, s.face, s.level, s.coin
                    )
                    if (!profileRefreshed) {
                        profileRefreshed = true
                        // Without canRefresh, cookie rotation is skipped, but the profile check
                        // below still runs.
                        if (!s.canRefresh) {
                            Log.d("TalteBexAuth", "cookie refresh unavailable: no ac_time_value")
                        } else {
                            when (val r = CookieRefresh.checkAndRefresh(s)) {
                                is CookieRefresh.Result.Success -> {
                                    Log.d("TalteBexAuth", "cookie refreshed, SESSDATA rotated")
                                    // The rotated cookies are stored before the profile check that
                                    // follows.
                                    authStore.saveRefreshed(r.sessData, r.biliJct, r.dedeUserId, r.acTimeValue)
                                }
                                else -> Log.d("TalteBexAuth", "cookie refresh skipped: $r")
                            }
                        }
                        // Confirm the (possibly-rotated) SESSDATA is valid and refresh profile.
                        when (val pr = QrLogin.fetchProfileResult()) {
                            is QrLogin.ProfileResult.Ok -> authStore.saveProfile(
                                pr.profile.uname, pr.profile.face, pr.profile.vipLabel,
                                pr.profile.level, pr.profile.coin
                            )
                            // Only Invalid clears the session, so a failed profile request never
                            // logs the user out.
                            QrLogin.ProfileResult.Invalid -> authStore.logout()
                            QrLogin.ProfileResult.Error -> Unit // keep existing session
                        }
                    }
                }
            }
        }
    }

    /**
     * Generating is set at once, before the coroutine runs. Any exception from generate, renderQr
     * (WriterException) or polling ends in Failed, with a fixed text when the message is null.
     */
    fun startLogin() {
        _state.value = LoginUiState.Generating
        viewModelScope.launch {
            try {
                val qr = QrLogin.generate()
                val bitmap = renderQr(qr.url)
                _state.value = LoginUiState.Showing(bitmap, "用哔哩哔哩 App 扫码登录")
                pollLoop(qr.key)
            } catch (e: Exception) {
                _state.value = LoginUiState.Failed(e.message ?: "二维码生成失败")
            }
        }
    }

    private suspend fun pollLoop(key: String) {
        // Up to 130 polls, 1.5 s apart.
        var scanned = false
        // 130 polls at 1.5 s each allow at most 195 s before the fallthrough to Expired.
        repeat(130) {
            delay(1500)
            when (val r = QrLogin.poll(key)) {
                is QrLogin.PollResult.Success -> {
                    // Cookies are saved even when fetchProfile returns null. In that case LoggedIn
                    // uses the fallback name, level 0 and coin 0.0.
                    authStore.saveCookies(r.sessData, r.biliJct, r.dedeUserId, r.acTimeValue)
                    // Persist the account info along with the cookies.
                    val info = QrLogin.fetchProfile()
                    if (info != null) {
                        authStore.saveProfile(
                            info.uname, info.face, info.vipLabel, info.level, info.coin
                        )
                    }
                    _state.value = LoginUiState.LoggedIn(
                        info?.uname ?: "已登录", info?.vipLabel, info?.face,
                        info?.level ?: 0, info?.coin ?: 0.0
                    )
                    return
                }
                QrLogin.PollResult.Expired -> {
                    _state.value = LoginUiState.Expired
                    return
                }
                QrLogin.PollResult.Scanned -> {
                    // The flag outlives this poll, so a later Waiting still shows the confirm
                    // message instead of the scan prompt.
                    scanned = true
                    val cur = _state.value
                    // The message only changes while Showing is current. copy keeps the same
                    // bitmap.
                    if (cur is LoginUiState.Showing)
                        _state.value = cur.copy(message = "已扫码,请在手机上确认")
                }
                QrLogin.PollResult.Waiting -> {
                    val cur = _state.value
                    if (cur is LoginUiState.Showing)
                        _state.value = cur.copy(
                            message = if (scanned) "已扫码,请在手机上确认" else "用哔哩哔哩 App 扫码登录"
                        )
                }
            }
        }
        // Reached only when every poll returned Scanned or Waiting.
        _state.value = LoginUiState.Expired
    }

    fun logout() {
        viewModelScope.launch {
            authStore.logout()
            // Idle set here is not overwritten by the init collector, which only writes when the
            // session is logged in.
            _state.value = LoginUiState.Idle
        }
    }

    @Throws(WriterException::class)
    private fun renderQr(content: String): Bitmap {
        val size = 512
        // A true cell in the matrix is drawn black and any other cell white, over 512 × 512 =
        // 262,144 setPixel calls.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (x in 0 until size) for (y in 0 until size) {
            bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        return bmp
    }
}
