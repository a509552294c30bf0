/*
 * Stores the chosen AppTheme in private SharedPreferences and mirrors it in a StateFlow that is
 * seeded from storage at construction. setTheme writes storage asynchronously and then updates the
 * flow, and getPalette maps each theme to its palette.
 */
package cysara.pirateradio.ui.theme

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ThemePreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("pirate_radio_theme_prefs", Context.MODE_PRIVATE)
    
    /**
     * Must be declared after prefs, because getSavedTheme reads prefs during initialization.
     */
    private val _themeFlow = MutableStateFlow(getSavedTheme())
    val themeFlow: StateFlow<AppTheme> = _themeFlow.asStateFlow()

    private fun getSavedTheme(): AppTheme {
        val themeName = prefs.getString("selected_theme", AppTheme.MODERN.name) ?: AppTheme.MODERN.name
        return try {
            // A stored name that matches no constant makes valueOf throw, so the theme falls back
            // to MODERN.
            AppTheme.valueOf(themeName)
        } catch (e: Exception) {
            AppTheme.MODERN
        }
    }

    fun setTheme(theme: AppTheme) {
        prefs.edit().putString("selected_theme", theme.name).apply()
        _themeFlow.value = theme
    }

    companion object {
        fun getPalette(theme: AppTheme): PirateColorPalette {
            return when (theme) {
                AppTheme.LIGHT -> LightPalette
                AppTheme.DARK -> DarkPalette
                AppTheme.MODERN -> ModernPalette
                AppTheme.SCI_FI -> SciFiPalette
                AppTheme.RETRO -> RetroPalette
            }
        }
    }
}
