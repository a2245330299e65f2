/*
 * Starts the app's Compose UI. On newer Android the activity first asks for notification
 * permission. It then sets content that follows a theme state flow held by the application object,
 * themes the whole tree, fixes the font scale at 1 and draws the app under a splash image that
 * fades out. Control runs from onCreate through TalteBexTheme and densityWrapper to splashContent.
 * The status-bar icon colour is kept in step with the dark flag on each recomposition.
 */
package dev.taltebex

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat
import androidx.navigation.compose.rememberNavController
import dev.taltebex.ui.TalteBexApp
import dev.taltebex.ui.rememberMainViewModel
import dev.taltebex.ui.theme.TalteBexTheme
import kotlinx.coroutines.delay

/**
 * The app is composed first, so the splash Box, emitted later in the same scope, draws above it
 * and covers it while visible.
 */
private val splashContent: @Composable () -> Unit = {
    val nav = rememberNavController()
    val vm = rememberMainViewModel()
    TalteBexApp(nav = nav, vm = vm)

    var splashVisible by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        // Runs once while this content stays composed, because the key is Unit. After 900 ms the
        // flag flips and the 400 ms fade starts, so the splash is gone about 1.3 s after start.
        delay(900)
        splashVisible = false
    }
    val splashAlpha by animateFloatAsState(
        targetValue = if (splashVisible) 1f else 0f,
        animationSpec = tween(400),
        label = "splashFade",
    )
    if (splashAlpha > 0.01f) {
        // Once alpha falls to 0.01 or below, the Box leaves the composition, so it no longer draws
        // or takes touches.
        Box(
            modifier = Modifier.fillMaxSize().alpha(splashAlpha),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                painter = painterResource(R.drawable.splash_bg),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

// Keeps the device density but fixes the font scale at 1.
private val densityWrapper: @Composable () -> Unit = {
    val baseDensity = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(baseDensity.density, 1f)
    ) {
        splashContent()
    }
}

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field because the result API requires registration before the activity
     * starts; the grant or denial is ignored.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* result is not used */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            val app = applicationContext as TalteBexApp
            // collectAsState makes this content recompose on every theme change.
            val themeState by app.themeStore.state.collectAsState()
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            SideEffect {
                // Light status bars use dark icons, so they are turned on only when the theme is
                // not dark, which keeps the icons readable against the background.
                controller.isAppearanceLightStatusBars = !themeState.dark
            }
            TalteBexTheme(
                dark = themeState.dark,
                seed = themeState.seed,
                customHue = themeState.customHue,
            ) {
                densityWrapper()
            }
        }
    }
}
