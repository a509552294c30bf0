/*
 * Wraps content in MaterialTheme, overriding only typography, so Material's default color scheme
 * and shapes apply.
 */
package cysara.pirateradio.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun PirateRadioTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        typography = Typography,
        content = content
    )
}
