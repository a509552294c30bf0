/*
 * Shows the settings page in one vertically scrolling column: a card for each app theme, then
 * sleep timer controls. It reads currentTheme and sleepTimerMinutesLeft from the view model and
 * sends taps back through setTheme, setSleepTimer and cancelSleepTimer, so the selected card and
 * the timer line change only when those flows emit. Every card is drawn in the active palette,
 * while its swatches preview that card's own theme through ThemePreferences.getPalette, so themes
 * can be compared without switching.
 */
package cysara.pirateradio.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cysara.pirateradio.ui.theme.AppTheme
import cysara.pirateradio.ui.theme.PirateColorPalette
import cysara.pirateradio.ui.theme.ThemePreferences
import cysara.pirateradio.viewmodel.RadioViewModel

@Composable
fun SettingsScreen(viewModel: RadioViewModel, palette: PirateColorPalette) {
    val currentTheme by viewModel.currentTheme.collectAsState()
    val minutesLeft by viewModel.sleepTimerMinutesLeft.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Themes", color = palette.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // One card per AppTheme entry, in declaration order; the one equal to currentTheme gets
        // the thicker primary border and a check icon.
        AppTheme.entries.forEach { theme ->
            val selected = theme == currentTheme
            val sample = ThemePreferences.getPalette(theme)
            // The same shape serves both the clip and the Card, so the click ripple is cut to the
            // rounded corners the card draws.
            val shape = RoundedCornerShape(16.dp)
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .clickable { viewModel.setTheme(theme) },
                shape = shape,
                colors = CardDefaults.cardColors(containerColor = palette.surface),
                border = if (selected) BorderStroke(2.dp, palette.primary) else BorderStroke(1.dp, palette.cardBorder)
            ) {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(theme.displayName, color = palette.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(theme.description, color = palette.textSecondary, fontSize = 12.sp)
                        // Each swatch is outlined with the active palette's cardBorder, so a
                        // swatch in the card's own color still shows its edge.
                        Row(
                            modifier = Modifier.padding(top = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Five swatches from the card's own theme, in the order background,
                            // surface, primary, secondary, accent.
                            listOf(sample.background, sample.surface, sample.primary, sample.secondary, sample.accent)
                                .forEach { color ->
                                    Box(
                                        modifier = Modifier
                                            .size(18.dp)
                                            .clip(CircleShape)
                                            .background(color)
                                            .border(1.dp, palette.cardBorder, CircleShape)
                                    )
                                }
                        }
                    }
                    if (selected) {
                        Icon(Icons.Filled.CheckCircle, contentDescription = "Selected", tint = palette.primary)
                    }
                }
            }
        }

        Text(
            "Sleep Timer",
            color = palette.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only these three presets are offered; each tap passes its minute count to
            // setSleepTimer, with no custom value.
            listOf(15, 30, 60).forEach { minutes ->
                Button(
                    onClick = { viewModel.setSleepTimer(minutes) },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.surfaceVariant,
                        contentColor = palette.textPrimary
                    )
                ) {
                    Text("$minutes min")
                }
            }
        }
        // Any count above zero is treated as a running timer; zero or less shows "Timer off" and
        // no cancel button.
        if (minutesLeft > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) keeps Cancel Timer at the end of the row.
                Text("Stops in $minutesLeft min", color = palette.accent, modifier = Modifier.weight(1f))
                TextButton(onClick = { viewModel.cancelSleepTimer() }) {
                    Text("Cancel Timer", color = palette.primary)
                }
            }
        } else {
            Text("Timer off", color = palette.textSecondary)
        }
    }
}
