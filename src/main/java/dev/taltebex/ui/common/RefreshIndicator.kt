/*
 * Draws a pull-to-refresh indicator: a 40 dp circle in the primary colour that grows and fades in
 * as the user pulls, with a downward arrow that turns during the pull and a spinner in place of
 * the arrow once refreshing starts. The growth, fade and turn are all driven by
 * state.distanceFraction, read inside graphicsLayer blocks.
 */
package dev.taltebex.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

@Composable
internal fun FlatRefreshIndicator(
    state: PullToRefreshState,
    isRefreshing: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .padding(top = 12.dp)
                .graphicsLayer {
                    // While refreshing, the circle stays at full size and opacity; otherwise the
                    // pull fraction is clamped to 0..1, so a fraction of 0.4 gives 40% scale and
                    // 40% alpha.
                    val progress = (if (isRefreshing) 1f else state.distanceFraction).coerceIn(0f, 1f)
                    scaleX = progress
                    scaleY = progress
                    alpha = progress
                }
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        if (isRefreshing) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                imageVector = Icons.Rounded.ArrowDownward,
                contentDescription = "下拉刷新",
                modifier =
                    Modifier
                        .size(20.dp)
                        .graphicsLayer {
                            // The clamped fraction maps to a 0 to 180 degree turn: half a pull
                            // gives 90 degrees, and a full pull points the arrow up.
                            rotationZ = state.distanceFraction.coerceIn(0f, 1f) * 180f
                        },
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}
