/*
 * Computes each row's layer properties from the live list layout. Rows tilt, fade and shrink with
 * their distance from the viewport center, while the playing or positioned row stays fully opaque.
 */
package dev.taltebex.ui.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/** 行 graphicsLayer 配置体：播放行或已定位时 alpha=1（保持可读）；其它行按
 *  viewport center 距离做 3D 滚筒效果（rotationX / cameraDistance / alpha / scale）。
 *  不可见或视口无高度时 alpha=0.28 */
internal class RowGraphicsLayerBlock(
    private val playingHere: Boolean,
    private val positioned: Boolean,
    private val listState: LazyListState,
    private val index: Int,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        if (playingHere || positioned) {
            graphicsLayer.alpha = 1f
            return
        }
        val info = listState.layoutInfo
        val vStart = info.viewportStartOffset
        val vEnd = info.viewportEndOffset
        val center = (vStart + vEnd) / 2f
        val half = (vEnd - vStart) / 2f
        val item = info.visibleItemsInfo.firstOrNull { it.index == index }
        if (item == null || half <= 0f) {
            graphicsLayer.alpha = 0.28f
            return
        }
        // 中心行 0；向上负；向下正；距中心半个视口时为 1。
        val p = ((item.offset + item.size / 2f - center) / half)
        // p = 0.5 tilts the row 13 degrees; the ±40 clamp only applies once |p| exceeds about
        // 1.54.
        graphicsLayer.rotationX = (p * 26f).coerceIn(-40f, 40f)
        graphicsLayer.cameraDistance = with(graphicsLayer) { 12.dp.toPx() }
        val d = abs(p).coerceIn(0f, 1f)
        // d is clamped to 1, so the farthest rows bottom out at alpha 0.28 and scale 0.92; p = 0.5
        // gives alpha 0.64 and scale 0.96.
        graphicsLayer.alpha = 1f - d * 0.72f
        graphicsLayer.scaleX = 1f - d * 0.08f
        graphicsLayer.scaleY = graphicsLayer.scaleX
    }
}
