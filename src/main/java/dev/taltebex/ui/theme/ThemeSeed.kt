/*
 * Lists the fixed light-mode seed presets, each pairing a display label and a hue number with the
 * two colours of its preview swatch.
 */
package dev.taltebex.ui.theme

import androidx.compose.ui.graphics.Color

/** 浅色模式的种子色预设（带预览色块的背景色与强调色）。 */
enum class ThemeSeed(
    val label: String,
    val hue: Float,
    val previewBg: Color,
    val previewAccent: Color,
) {
    /**
     * ThemeStore stores the entry name, so renaming an entry makes saved choices fall back to
     * YELLOW.
     */
    YELLOW("柠檬", 57f, Color(0xFFFCFAF0), Color(0xFFF7F051)),
    CREAM("奶油", 24f, Color(0xFFFAF7F2), Color(0xFF8A5A3E)),
    ROSE("玫瑰", 340f, Color(0xFFFCF5F7), Color(0xFFA6375A)),
    CRIMSON("绯红", 5f, Color(0xFFFDF5F3), Color(0xFFA64034)),
    INDIGO("靛蓝", 231f, Color(0xFFF7F8FB), Color(0xFF3A4A9F)),
    SKY("天蓝", 205f, Color(0xFFF5F9FC), Color(0xFF29679E)),
    GREEN("墨绿", 155f, Color(0xFFF5F7F3), Color(0xFF2E5943)),
    VIOLET("紫罗兰", 275f, Color(0xFFF8F6FC), Color(0xFF6B4BA1)),
}
