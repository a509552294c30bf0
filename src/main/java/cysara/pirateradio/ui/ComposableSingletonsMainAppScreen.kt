package cysara.pirateradio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared composable content used by the main app screen.
 */
object ComposableSingletonsMainAppScreen {

    /** Small red power icon for the shutdown button. */
    internal val shutdownIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PowerSettingsNew,
            contentDescription = "Shutdown App",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFFF5252)
        )
    }

    /** Bold red "Exit" label for a text button. */
    internal val exitText: @Composable RowScope.() -> Unit = {
        Text(text = "Exit", color = Color(0xFFFF5252), fontWeight = FontWeight.Bold)
    }
}
