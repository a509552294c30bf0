/*
 * Builds the app's top-level Compose screen: a header with a power button, a bottom area that
 * stacks the mini player over a four-tab navigation bar, and a content area that shows one tab
 * screen at a time. It collects the theme, playback, favorites and visualizer flows from the
 * shared RadioViewModel and passes them, or the palette derived from the theme, down to child
 * composables. Two pieces of remembered local state, the selected tab and whether the exit dialog
 * is showing, decide what is drawn. The header button and the mini player's close action both open
 * the same confirmation dialog, and its confirm path calls performShutdown.
 */
package cysara.pirateradio.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cysara.pirateradio.ui.components.MiniPlayerBar
import cysara.pirateradio.ui.screens.FavoritesScreen
import cysara.pirateradio.ui.screens.LocalAudioScreen
import cysara.pirateradio.ui.screens.RadioScreen
import cysara.pirateradio.ui.screens.SettingsScreen
import cysara.pirateradio.ui.theme.ThemePreferences
import cysara.pirateradio.viewmodel.RadioViewModel

/**
 * Each value collected below with collectAsState triggers a recomposition of this function when
 * its flow emits, so the whole screen reflects the view model's latest state.
 */
@Composable
fun MainAppScreen(viewModel: RadioViewModel) {
    // The context is read here during composition because the dialog's click lambda runs outside
    // composition, where LocalContext.current cannot be read; the lambda captures this value
    // instead.
    val context = LocalContext.current
    val currentTheme by viewModel.currentTheme.collectAsState()
    // The palette is looked up again on every recomposition, so a new currentTheme emission
    // recolors the header, bars, tab content and dialog together.
    val palette = ThemePreferences.getPalette(currentTheme)
    val playbackInfo by viewModel.playbackInfo.collectAsState()
    // Favorites are collected so the mini player's favorite flag can be derived from this list
    // rather than taken from playbackInfo as it arrives.
    val favorites by viewModel.favoriteStations.collectAsState()
    val fftData by viewModel.fftData.collectAsState()
    val waveform by viewModel.waveform.collectAsState()
    
    // remember keeps the selected tab across recompositions only while this composable stays in
    // the composition, because it is not rememberSaveable; a fresh composition starts again on
    // Radio.
    var currentTab by remember { mutableStateOf<AppTab>(AppTab.Radio) }
    var showExitDialog by remember { mutableStateOf(false) }
    
    // This list sets the order of the navigation items, and the when block over currentTab must
    // have a branch for each entry; adding a tab means updating both places.
    val tabs = listOf(AppTab.Radio, AppTab.Favorites, AppTab.Local, AppTab.Settings)

    // In the bottom bar, the mini player gets a copy of playbackInfo whose isFavorite is true only
    // if a favorite has the same id as stationId. Its like toggle looks for that id first among
    // the favorites and then among uiState's stations, and toggleFavorite runs only if one of them
    // matches. If neither list has the id, the tap does nothing.
    Scaffold(
        containerColor = palette.background,
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The left group puts the radio icon and the two-line title side by side, both
                // centered vertically in the header row.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Radio, null, modifier = Modifier.size(24.dp), tint = palette.primary)
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        Text("PirateRadio", color = palette.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("by jdoe", color = palette.accent, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                
                // Top Right Quit Shutdown Trigger
                IconButton(
                    onClick = { showExitDialog = true },
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFE53935).copy(alpha = 0.15f))
                ) {
                    // The contentDescription gives screen readers a label for this icon-only
                    // button, which has no visible text.
                    Icon(
                        imageVector = Icons.Default.PowerSettingsNew,
                        contentDescription = "Shutdown / Quit Application",
                        tint = Color(0xFFFF5252),
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        },
        bottomBar = {
            Column {
                // Floor-pinned mini player
                MiniPlayerBar(
                    playbackInfo = playbackInfo.copy(isFavorite = favorites.any { it.id == playbackInfo.stationId }),
                    fftData = fftData,
                    waveform = waveform,
                    palette = palette,
                    onPlayPause = { viewModel.togglePlayPause() },
                    onStop = { viewModel.stop() },
                    onCloseClick = { showExitDialog = true },
                    onNext = { viewModel.skipNext() },
                    onPrev = { viewModel.skipPrevious() },
                    onSeek = { viewModel.seekTo(it) },
                    onLikeToggle = {
                        val targetStation = viewModel.favoriteStations.value.find { it.id == playbackInfo.stationId }
                            ?: viewModel.uiState.value.stations.find { it.id == playbackInfo.stationId }
                        if (targetStation != null) viewModel.toggleFavorite(targetStation)
                    }
                )
                
                // Bottom Navigation Row with rounded, outlined top corners
                NavigationBar(
                    modifier = Modifier
                        .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                        .border(1.dp, palette.cardBorder, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)),
                    containerColor = palette.surface,
                    tonalElevation = 8.dp
                ) {
                    // An item counts as selected when its tab equals currentTab. A click only
                    // assigns currentTab, and the resulting recomposition switches both the
                    // highlight and the content shown below.
                    tabs.forEach { tab ->
                        NavigationBarItem(
                            selected = currentTab == tab,
                            onClick = { currentTab = tab },
                            icon = {
                                Icon(
                                    imageVector = tab.icon,
                                    contentDescription = tab.title
                                )
                            },
                            label = {
                                Text(text = tab.title, fontSize = 11.sp)
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = palette.primary,
                                selectedTextColor = palette.primary,
                                indicatorColor = palette.primary.copy(alpha = 0.15f),
                                unselectedIconColor = palette.textSecondary,
                                unselectedTextColor = palette.textSecondary
                            )
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(palette.background)
        ) {
            // Only the branch for the selected tab is composed. Switching tabs removes the
            // previous screen from the composition, so any state it kept with remember is lost,
            // while anything held in viewModel is kept.
            when (currentTab) {
                AppTab.Radio -> RadioScreen(viewModel, palette)
                AppTab.Favorites -> FavoritesScreen(viewModel, palette)
                AppTab.Local -> LocalAudioScreen(viewModel, palette)
                AppTab.Settings -> SettingsScreen(viewModel, palette)
            }
        }
    }

    // Shutdown Exit confirmation Popup
    if (showExitDialog) {
        // The dialog is declared after the Scaffold and appears over it while showExitDialog is
        // true. A back press, an outside tap and Cancel all clear the flag. Confirm clears the
        // flag first and then calls performShutdown.
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            title = {
                Text(text = "Shutdown PirateRadio", color = palette.textPrimary, fontWeight = FontWeight.Bold)
            },
            text = {
                Text(text = "Are you sure you want to stop all audio playback and exit the application?", color = palette.textSecondary)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showExitDialog = false
                        performShutdown(viewModel, context)
                    }
                ) {
                    Text("Shutdown", color = Color(0xFFFF5252), fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showExitDialog = false }) {
                    Text("Cancel", color = palette.primary)
                }
            },
            containerColor = palette.surface
        )
    }
}

/**
 * Playback is stopped through the view model before the activity is finished, so audio is asked to
 * stop while the activity still exists.
 */
private fun performShutdown(viewModel: RadioViewModel, context: Context) {
    // Shut down playback in the view model
    viewModel.shutdown()
    // Finish the activity and the rest of its task
    val activity = context as? Activity
    // The safe cast gives null when the context is not itself an Activity. In that case
    // finishAffinity is skipped, so playback stops but the screen stays open.
    activity?.finishAffinity()
}
