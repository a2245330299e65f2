/*
 * Stand-in for androidx.activity:activity-compose (setContent, BackHandler). setContent records
 * the content in ComponentActivity.content, wrapped so LocalContext, LocalConfiguration, the
 * activity's ViewModelStore and its Lifecycle are provided; BackHandler registers with the activity's
 * onBackPressedDispatcher, so activity.onBackPressed() (or the dispatcher's) triggers it.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = {
        CompositionLocalProvider(
            LocalContext provides this,
            LocalConfiguration provides resources.configuration,
            LocalViewModelStoreOwner provides this,
            LocalLifecycleOwner provides this,
            content = content,
        )
    }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val isEnabled = rememberUpdatedState(enabled)
    val latest = rememberUpdatedState(onBack)
    val dispatcher = (LocalContext.current as? ComponentActivity)?.onBackPressedDispatcher
    DisposableEffect(dispatcher) {
        val handler = Pair({ isEnabled.value }, { latest.value() })
        dispatcher?.handlers?.add(handler)
        onDispose { dispatcher?.handlers?.remove(handler) }
    }
}
