package cysara.pirateradio.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Shared composable content used by the player bar.
 */
object ComposableSingletonsPlayerBar {

    /** Red power icon for the shutdown button. */
    internal val shutdownIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PowerSettingsNew,
            contentDescription = "Shutdown App",
            tint = Color(0xFFFF5252)
        )
    }
}
