/*
 * Draws the station browser: a search field, chip rows for country, genre and bitrate, a loading
 * bar and a dismissable message while the view model reports them, then a lazy list of station
 * cards. The screen keeps no filter state of its own. Each field and chip shows a value read from
 * viewModel.uiState and sends every change straight back to the view model, so the screen only
 * changes once the view model emits a new state. Country and genre choices come from the curated
 * station list, not from the stations on screen, so they stay fixed while searching.
 */
package cysara.pirateradio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cysara.pirateradio.data.model.ActivePlaybackInfo
import cysara.pirateradio.data.model.RadioStation
import cysara.pirateradio.data.repository.CuratedStations
import cysara.pirateradio.ui.theme.PirateColorPalette
import cysara.pirateradio.viewmodel.BitrateFilter
import cysara.pirateradio.viewmodel.RadioViewModel

@Composable
fun RadioScreen(viewModel: RadioViewModel, palette: PirateColorPalette) {
    val uiState by viewModel.uiState.collectAsState()
    // Kept as a State rather than delegated with by, so its value is not read at this level and is
    // handed on whole to the list items.
    val playbackInfo = viewModel.playbackInfo.collectAsState()
    // Countries appear in the order they first occur in the curated list, each once, after "All";
    // stations from Germany, Spain and Germany give All, Germany, Spain. remember without keys
    // builds this once for as long as the screen stays in composition.
    val countries = remember { listOf("All") + CuratedStations.STATIONS.map { it.country }.distinct() }
    // Each station's tags are split on commas, trimmed, emptied entries dropped, duplicates
    // removed, then sorted; "rock, pop,,rock" yields pop and rock. Duplicate removal and sorting
    // are case-sensitive, so "Rock" and "rock" would both appear, uppercase first.
    val genres = remember {
        listOf("All") + CuratedStations.STATIONS
            .flatMap { it.tags.split(',') }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sorted()
    }
    val stations = uiState.stations

    Column(modifier = Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = uiState.searchQuery,
            onValueChange = { viewModel.onSearchQueryChanged(it) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            label = { Text("Search stations") },
            leadingIcon = { Icon(Icons.Default.Search, null, tint = palette.textSecondary) },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = palette.textPrimary,
                unfocusedTextColor = palette.textPrimary,
                focusedContainerColor = palette.surface,
                unfocusedContainerColor = palette.surface,
                focusedBorderColor = palette.primary,
                unfocusedBorderColor = palette.cardBorder,
                cursorColor = palette.primary,
                focusedLabelColor = palette.primary,
                unfocusedLabelColor = palette.textSecondary
            )
        )
        // A chip is highlighted only when it equals the selected value, so a selection missing
        // from the list leaves every chip in the row unselected.
        ChoiceRow(countries, uiState.selectedCountry, { it }, palette) { viewModel.onCountrySelected(it) }
        ChoiceRow(genres, uiState.selectedGenre, { it }, palette) { viewModel.onGenreSelected(it) }
        // The bitrate row lists every BitrateFilter entry in declaration order, each chip labelled
        // with its label.
        ChoiceRow(BitrateFilter.entries, uiState.selectedBitrate, { it.label }, palette) {
            viewModel.onBitrateSelected(it)
        }
        if (uiState.isLoading) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = palette.primary,
                trackColor = palette.surfaceVariant
            )
        }
        // The banner shows as long as uiState.message is non-null; Dismiss only asks the view
        // model to clear it.
        uiState.message?.let { message ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.surfaceVariant)
                    .padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets a long message wrap in the remaining width and keeps Dismiss at
                // the end of the row.
                Text(message, color = palette.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { viewModel.clearMessage() }) {
                    Text("Dismiss", color = palette.primary)
                }
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            stationItems(stations, palette, viewModel, playbackInfo)
            // The placeholder is withheld while loading, so an empty list during a search shows
            // only the progress bar, not "No stations found".
            if (stations.isEmpty() && !uiState.isLoading) {
                item {
                    Text(
                        "No stations found",
                        color = palette.textSecondary,
                        modifier = Modifier.padding(24.dp)
                    )
                }
            }
        }
    }
}

/** The cards of [stations], built from the station list pieces of this package. */
internal fun LazyListScope.stationItems(
    stations: List<RadioStation>,
    palette: PirateColorPalette,
    viewModel: RadioViewModel,
    playbackInfo: State<ActivePlaybackInfo>
) {
    // Built once per call and then invoked with the list scope and the index of each item the list
    // composes.
    val content = StationItemContent(stations, palette, viewModel, playbackInfo)
    val keyAt = ItemKeyAt({ station -> station.id }, stations)
    items(
        count = stations.size,
        // items() wants a non-null key; ids are never null, the fallback only satisfies the type.
        key = { index -> keyAt(index) ?: index },
        contentType = ItemContentTypeAt(DefaultContentType, stations),
    ) { index -> content(this, index) }
}

/**
 * Single-choice row used for all three filters: one FilterChip per option, marked by equality with
 * selected. Tapping any chip, the selected one included, hands that option to onSelect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> ChoiceRow(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    palette: PirateColorPalette,
    onSelect: (T) -> Unit
) {
    // The row scrolls sideways when the chips overflow the width; the padding comes after
    // horizontalScroll, so it sits inside the scrolled content and scrolls away with the first and
    // last chip.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        options.forEach { option ->
            val isSelected = option == selected
            // Colors and border both follow isSelected; the border is always built as enabled.
            FilterChip(
                selected = isSelected,
                onClick = { onSelect(option) },
                label = { Text(label(option), fontSize = 12.sp) },
                shape = RoundedCornerShape(16.dp),
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = palette.surface,
                    labelColor = palette.textSecondary,
                    selectedContainerColor = palette.primary.copy(alpha = 0.2f),
                    selectedLabelColor = palette.primary
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = true,
                    selected = isSelected,
                    borderColor = palette.cardBorder,
                    selectedBorderColor = palette.primary
                )
            )
        }
    }
}
