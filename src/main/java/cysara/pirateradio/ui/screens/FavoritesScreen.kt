/*
 * Lists pinned stations and the recently heard track history in one scrolling column, both
 * collected from RadioViewModel state flows so the screen recomposes when either changes. Station
 * rows come from stationItems, which also receives the view model and the playback state; history
 * rows are built here. Each section shows a placeholder line when its list is empty.
 */
package cysara.pirateradio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cysara.pirateradio.data.repository.FavoritesRepository
import cysara.pirateradio.ui.theme.PirateColorPalette
import cysara.pirateradio.viewmodel.RadioViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun FavoritesScreen(viewModel: RadioViewModel, palette: PirateColorPalette) {
    val favorites by viewModel.favoriteStations.collectAsState()
    val history by viewModel.trackHistory.collectAsState()
    // Kept as a State object rather than a delegated value because it is passed on to stationItems
    // as is.
    val playbackInfo = viewModel.playbackInfo.collectAsState()
    // Remembered so one formatter is reused across recompositions. It uses the device locale and
    // time zone, e.g. a timestamp at 2:05 pm shows as "14:05".
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val sectionPadding = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            Column(modifier = sectionPadding) {
                Text("Pinned Stations", color = palette.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // With 3 favorites this reads "3 / " followed by FavoritesRepository.MAX_FAVORITES
                // and " pinned".
                Text(
                    "${favorites.size} / ${FavoritesRepository.MAX_FAVORITES} pinned",
                    color = palette.textSecondary,
                    fontSize = 12.sp
                )
            }
        }
        stationItems(favorites, palette, viewModel, playbackInfo)
        if (favorites.isEmpty()) {
            item { Text("No pinned stations yet", color = palette.textSecondary, modifier = sectionPadding) }
        }
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 8.dp, top = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Recently Heard", color = palette.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Clear History is offered only when there is something to clear. Clearing goes
                // through the view model, and the list updates when trackHistory emits.
                if (history.isNotEmpty()) {
                    TextButton(onClick = { viewModel.clearTrackHistory() }) {
                        Text("Clear History", color = palette.accent)
                    }
                }
            }
        }
        if (history.isEmpty()) {
            item { Text("No tracks heard yet", color = palette.textSecondary, modifier = sectionPadding) }
        }
        history.forEachIndexed { index, track ->
            item(key = "history_$index") {
                Row(modifier = sectionPadding.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            track.title,
                            color = palette.textPrimary,
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(track.stationName, color = palette.textSecondary, fontSize = 12.sp)
                    }
                    // The time shown is the entry's stored timestamp, when the track was heard,
                    // not when the screen is drawn.
                    Text(timeFormat.format(Date(track.timestamp)), color = palette.accent, fontSize = 12.sp)
                }
            }
        }
    }
}
