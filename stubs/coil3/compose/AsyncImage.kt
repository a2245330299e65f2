/*
 * Stand-in for Coil 3's AsyncImage: shows nothing until the application's ImageLoader has loaded
 * the model (off the main thread), then the image.
 */
package coil3.compose

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.SingletonImageLoader

@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val loader = SingletonImageLoader.get(LocalContext.current)
    // No memory cache: each entry into composition reads and decodes the image again, where Coil
    // first checks its memory cache.
    val image by produceState<ImageBitmap?>(null, model, loader) { value = loader.load(model) }
    Image(
        painter = image?.let { BitmapPainter(it) } ?: ColorPainter(Color.Transparent),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
    )
}
