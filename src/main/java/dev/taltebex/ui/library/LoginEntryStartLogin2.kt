/*
 * Gives the same bound startLogin callback under a second property name.
 */
package dev.taltebex.ui.library

import dev.taltebex.ui.login.LoginViewModel

internal val LoginViewModel.startLoginRef2: () -> Unit get() = this::startLogin
