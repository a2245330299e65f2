package dev.taltebex.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import dev.taltebex.R

/** Noto Sans SC as the base family. */
private val NotoFamily = FontFamily(
    noto(FontWeight.Normal),
    noto(FontWeight.Medium),
    noto(FontWeight.SemiBold),
    noto(FontWeight.Bold)
)

// Each weight maps onto the variable font's weight axis.
private fun noto(weight: FontWeight) =
    Font(
        resId = R.font.noto_sans_sc_variable,
        weight = weight,
        variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight))
    )

/**
 * Material 3 typography with a few custom styles; the remaining slots use the defaults.
 */
private val Base = Typography(
    headlineSmall = TextStyle(
        fontFamily = NotoFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 26.sp,
        lineHeight = 34.sp,
        letterSpacing = 0.sp
    ),
    titleLarge = TextStyle(
        fontFamily = NotoFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 23.sp,
        lineHeight = 30.sp,
        letterSpacing = 0.2.sp
    ),
    titleMedium = TextStyle(
        fontFamily = NotoFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.1.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = NotoFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 24.sp
    ),
    labelLarge = TextStyle(
        fontFamily = NotoFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        letterSpacing = 0.2.sp
    ),
    labelSmall = TextStyle(
        fontFamily = NotoFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 11.sp,
        letterSpacing = 0.4.sp
    )
)

// The default slots only get the Noto family.
val AvTypography = Base.copy(
    displayLarge = Base.displayLarge.copy(fontFamily = NotoFamily),
    displayMedium = Base.displayMedium.copy(fontFamily = NotoFamily),
    displaySmall = Base.displaySmall.copy(fontFamily = NotoFamily),
    headlineLarge = Base.headlineLarge.copy(fontFamily = NotoFamily),
    headlineMedium = Base.headlineMedium.copy(fontFamily = NotoFamily),
    titleSmall = Base.titleSmall.copy(fontFamily = NotoFamily),
    bodyMedium = Base.bodyMedium.copy(fontFamily = NotoFamily),
    bodySmall = Base.bodySmall.copy(fontFamily = NotoFamily),
    labelMedium = Base.labelMedium.copy(fontFamily = NotoFamily)
)
