/*
 * Gives the view model's startLogin as a plain callback bound to that instance.
 */
package dev.taltebex.ui.library

import dev.taltebex.ui.login.LoginViewModel

internal val LoginViewModel.startLoginRef: () -> Unit get() = this::startLogin
