/*
 * Paints a soft rounded highlight behind a lyric row. Its strength follows an animated alpha state
 * read on every draw.
 */
package dev.taltebex.ui.player

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/** 行背景 drawBehind 体：rowBgAlpha > 0 才绘；圆角矩形 + brightColor（低透明 0.12）。
 */
internal class RowBackgroundBlock(
    private val brightColor: Color,
    private val rowBgAlpha: State<Float>,
) : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) {
        // The negated comparison also skips drawing when the alpha reads as NaN.
        if (!(rowBackgroundAlpha(rowBgAlpha) > 0f)) return
        // A rowBgAlpha of 1 gives a fill alpha of 0.12; a rowBgAlpha of 0.5 gives 0.06.
        val bg = brightColor.copy(alpha = 0.12f * rowBackgroundAlpha(rowBgAlpha))
        with(drawBehind) {
            val r = 22.dp.toPx()
            // The rect is inset 4 dp on each side and extends 3 dp above and below the row, so it
            // reaches past the row bounds.
            drawRoundRect(
                color = bg,
                topLeft = Offset(4.dp.toPx(), -3.dp.toPx()),
                size = Size(size.width - 8.dp.toPx(), size.height + 6.dp.toPx()),
                cornerRadius = CornerRadius(r),
            )
        }
    }
}
