package cysara.pirateradio.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * This is the only palette with isDark false, so dark ink text sits on light surfaces.
 */
val LightPalette = PirateColorPalette(
    background = Color(0xFFF6F8FA),       // Soft neutral off-white
    surface = Color(0xFFFFFFFF),          // Pure clean white elevation
    surfaceVariant = Color(0xFFEAEFF5),   // Muted light blue-gray surface
    primary = Color(0xFF0D6EFD),          // Vivid blue
    secondary = Color(0xFF6C757D),        // Neutral gray
    accent = Color(0xFF00A86B),           // Jade green
    textPrimary = Color(0xFF1E293B),      // High-contrast sharp ink
    textSecondary = Color(0xFF64748B),    // Slate soft-grey labels
    cardBorder = Color(0xFFE2E8F0),       // Soft light slate border
    isDark = false
)

/**
 * secondary and textSecondary share one hex, as do surfaceVariant and cardBorder. Changing one
 * leaves its twin unchanged.
 */
val DarkPalette = PirateColorPalette(
    background = Color(0xFF0F172A),
    surface = Color(0xFF1E293B),
    surfaceVariant = Color(0xFF334155),
    primary = Color(0xFF38BDF8),          // Sky blue
    secondary = Color(0xFF94A3B8),        // Slate gray
    accent = Color(0xFF34D399),           // Emerald green
    textPrimary = Color(0xFFF8FAFC),
    textSecondary = Color(0xFF94A3B8),    // Slate gray text
    cardBorder = Color(0xFF334155),
    isDark = true
)

/**
 * Every color here is fully opaque, cardBorder included, unlike the Sci-Fi and Retro palettes.
 */
val ModernPalette = PirateColorPalette(
    background = Color(0xFF13111C),
    surface = Color(0xFF201B30),
    surfaceVariant = Color(0xFF2D2447),
    primary = Color(0xFF8B5CF6),          // Violet-500
    secondary = Color(0xFFA78BFA),        // Violet-400
    accent = Color(0xFFEC4899),           // Pink glow
    textPrimary = Color(0xFFF3F4F6),
    textSecondary = Color(0xFF9CA3AF),
    cardBorder = Color(0xFF3B2D62),
    isDark = true
)

/**
 * cardBorder is primary at alpha 0.5f, which is about 0x80 of 0xFF. The border therefore blends
 * with the surface beneath it.
 */
val SciFiPalette = PirateColorPalette(
    background = Color(0xFF050811),       // Very dark space blue
    surface = Color(0xFF0B1426),
    surfaceVariant = Color(0xFF13233F),
    primary = Color(0xFF00F5FF),          // Classic Neon Cyan
    secondary = Color(0xFFFF0055),        // Classic Neon Pink/Magenta
    accent = Color(0xFF39FF14),           // Electric Green Glow
    textPrimary = Color(0xFFE0FFFF),      // High visibility soft cyan-white
    textSecondary = Color(0xFF5EEAD4),    // Soft teal
    cardBorder = Color(0xFF00F5FF).copy(alpha = 0.5f),
    isDark = true
)

/**
 * cardBorder is a darker amber at alpha 0.6f, about 0x99. textSecondary reuses secondary's hex.
 */
val RetroPalette = PirateColorPalette(
    background = Color(0xFF1A140F),       // Worn out dark mahogany/black
    surface = Color(0xFF291E16),
    surfaceVariant = Color(0xFF3B2C20),
    primary = Color(0xFFFFB300),          // Classic analog tube amber
    secondary = Color(0xFFD97706),        // Deep amber
    accent = Color(0xFFEF4444),           // Vintage warning Red
    textPrimary = Color(0xFFFEF3C7),      // Warm parchment cream
    textSecondary = Color(0xFFD97706),
    cardBorder = Color(0xFFB45309).copy(alpha = 0.6f),
    isDark = true
)
