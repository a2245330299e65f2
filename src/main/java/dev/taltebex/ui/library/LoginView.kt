/*
 * Lists the three login views by name: Choose, Qr and Cookie.
 */
package dev.taltebex.ui.library

internal enum class LoginView { Choose, Qr, Cookie }
