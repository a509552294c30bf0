package cysara.pirateradio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import cysara.pirateradio.data.model.ActivePlaybackInfo
import cysara.pirateradio.data.model.RadioStation
import cysara.pirateradio.ui.theme.PirateColorPalette
import cysara.pirateradio.viewmodel.RadioViewModel

// LazyListScope content block for one station row. The card is marked as
// playing only when its station is the current one and playback is active;
// play and favorite actions go to the view model.
class StationItemContent(
    private val items: List<RadioStation>,
    private val palette: PirateColorPalette,
    private val viewModel: RadioViewModel,
    private val playbackInfo: State<ActivePlaybackInfo>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val station = items[index]
        // Reading State.value inside the composable makes this row recompose when playback info
        // changes.
        val info = playbackInfo.value
        // Both checks are needed. The current station shows as not playing while paused, and the
        // isPlaying flag alone would mark every card as playing.
        val isPlaying = info.stationId == station.id && info.isPlaying
        StationCard(
            station = station,
            palette = palette,
            isPlaying = isPlaying,
            onPlayClick = { viewModel.playStation(station) },
            onFavoriteClick = { viewModel.toggleFavorite(station) },
        )
    }
}
