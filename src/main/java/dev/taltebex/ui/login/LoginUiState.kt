/*
 * Models each stage of a QR-code login as one sealed set, so any exhaustive when over it must
 * handle every state.
 */
package dev.taltebex.ui.login

import android.graphics.Bitmap

sealed interface LoginUiState {
    data object Idle : LoginUiState
    data object Generating : LoginUiState
    data class Showing(val qr: Bitmap, val message: String) : LoginUiState
    /** 二维码已失效。 */
    data object Expired : LoginUiState
    /**
     * Only uname and vipLabel are required; face, level and coin default to null, 0 and 0.0.
     */
    data class LoggedIn(
        val uname: String,
        val vipLabel: String?,
        val face: String? = null,
        val level: Int = 0,
        val coin: Double = 0.0,
    ) : LoginUiState

    data class Failed(val message: String) : LoginUiState
}
