/*
 * Builds the login view model from the application's auth store, and every request yields a
 * LoginViewModel whatever class is asked for.
 */
package dev.taltebex.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import dev.taltebex.TalteBexApp
import dev.taltebex.ui.login.LoginViewModel
import kotlin.reflect.KClass

internal class LoginViewModelFactory(
    private val app: TalteBexApp,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T =
        LoginViewModel(app.authStore) as T
}
