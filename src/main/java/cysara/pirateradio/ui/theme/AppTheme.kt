/*
 * Enumerates five selectable themes, each pairing a short display label with a one-line
 * description; declaration order sets each constant's ordinal.
 */
package cysara.pirateradio.ui.theme

enum class AppTheme(val displayName: String, val description: String) {
    LIGHT("Light", "Clean daylight look with high readability"),
    DARK("Dark", "Deep OLED black and dark gray tones"),
    MODERN("Modern", "Glassmorphism, gradients and violet accents"),
    SCI_FI("Sci-Fi", "Cyberpunk terminal with neon cyan & magenta"),
    RETRO("Retro", "1970s analog radio amber tube glow & brushed metal")
}
