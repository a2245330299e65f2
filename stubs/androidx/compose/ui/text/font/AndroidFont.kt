/*
 * Stand-in for Compose's Android Font(resId, ...): the desktop renderer cannot load a resource id,
 * so this gives it a Skia font whose bytes come from the app's res/font file, read through the
 * application context when the renderer first needs them. Skia uses the file as it is (variation
 * settings are not applied); a weight the file lacks is synthesised.
 */
package androidx.compose.ui.text.font

import android.app.ActivityThread

// Declared without defaults, so Kotlin prefers it to the common Font(resId, ...) for such calls.
fun Font(resId: Int, weight: FontWeight, variationSettings: FontVariation.Settings): Font =
    androidx.compose.ui.text.platform.Font("res-font-$resId", {
        ActivityThread.currentApplication().resources.openRawResource(resId).use { it.readBytes() }
    }, weight)
