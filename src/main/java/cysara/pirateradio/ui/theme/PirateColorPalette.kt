/*
 * Holds one theme's nine Compose colors plus a dark flag; as a data class, palettes compare by
 * value and support copy.
 */
package cysara.pirateradio.ui.theme

import androidx.compose.ui.graphics.Color

data class PirateColorPalette(
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val primary: Color,
    val secondary: Color,
    val accent: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val cardBorder: Color,
    val isDark: Boolean
)
