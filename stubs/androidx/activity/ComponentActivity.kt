/*
 * Stand-in for androidx.activity's ComponentActivity, OnBackPressedDispatcher and enableEdgeToEdge,
 * which no registry here serves. setContent (androidx.activity.compose) records the activity's UI
 * in [ComponentActivity.content] for a desktop window or a test to show.
 */
package androidx.activity

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

open class ComponentActivity : Activity(), ViewModelStoreOwner, LifecycleOwner {
    override val viewModelStore = ViewModelStore()

    /** Follows the activity's callbacks; unchecked because those run on Android's main thread, not Swing's. */
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry

    /** The content given to setContent, with LocalContext and LocalConfiguration provided. */
    var content: (@Composable () -> Unit)? by mutableStateOf(null)

    val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    @Deprecated("Use onBackPressedDispatcher")
    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()

    fun <I, O> registerForActivityResult(contract: ActivityResultContract<I, O>, callback: (O) -> Unit) =
        ActivityResultLauncher<I> { callback(contract.result(this, it)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() { super.onStart(); registry.handleLifecycleEvent(Lifecycle.Event.ON_START) }
    override fun onResume() { super.onResume(); registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME) }
    override fun onPause() { registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE); super.onPause() }
    override fun onStop() { registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP); super.onStop() }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
        if (!isChangingConfigurations) viewModelStore.clear()
    }
}

/** Back goes to the newest enabled handler (BackHandler registers them), else to [fallback]. */
class OnBackPressedDispatcher(private val fallback: () -> Unit) {
    internal val handlers = mutableListOf<Pair<() -> Boolean, () -> Unit>>()

    fun hasEnabledCallbacks() = handlers.any { it.first() }

    fun onBackPressed() = handlers.lastOrNull { it.first() }?.second?.invoke() ?: fallback()
}

fun ComponentActivity.enableEdgeToEdge() {
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}
