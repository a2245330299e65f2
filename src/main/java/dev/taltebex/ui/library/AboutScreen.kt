/*
 * The about page: app name, version and project address from BuildConfig, and the size of the
 * image cache (cacheSize).
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.taltebex.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The name, version and project address come from build-time constants; only the cache figure is
 * computed while the screen is shown.
 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // produceState starts at null, so the cache line stays hidden until cacheSize returns. With no
    // keys it runs once, on the IO dispatcher, while this screen stays composed.
    val cache by produceState<Long?>(null) { value = withContext(Dispatchers.IO) { cacheSize(context) } }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(4.dp)) {
        IconButton(onClick = onBack, content = backIcon)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(BuildConfig.APP_NAME, style = MaterialTheme.typography.headlineMedium)
            Text("版本 ${BuildConfig.VERSION_NAME}")
            Text(BuildConfig.PROJECT_URL, color = MaterialTheme.colorScheme.primary)
            // The value is divided by 1048576 (2^20), so 5242880 shows as 5.0 MB. String.format
            // uses the default locale, so the decimal separator may be a comma.
            cache?.let { Text("图片缓存 %.1f MB".format(it / 1048576.0), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
