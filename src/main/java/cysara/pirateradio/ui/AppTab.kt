/*
 * Defines a closed set of app tabs, each a singleton pairing a display title with a Material icon,
 * so a `when` over AppTab can cover every tab without an else branch.
 */
package cysara.pirateradio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

sealed class AppTab(val title: String, val icon: ImageVector) {
    object Radio : AppTab("Radio", Icons.Default.Radio)
    object Favorites : AppTab("Favorites", Icons.Default.Star)
    object Local : AppTab("Local MP3", Icons.Default.Audiotrack)
    /**
     * The visible label of this tab is "Themes", not its object name.
     */
    object Settings : AppTab("Themes", Icons.Default.Palette)
}
