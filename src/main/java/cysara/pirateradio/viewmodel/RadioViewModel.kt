/*
 * Holds the radio screen's state and forwards user actions. It builds its repositories and a
 * playback connection from the Application, exposes their flows directly, and keeps one
 * RadioUiState flow that every handler updates by copying the current value. All query and filter
 * changes go through one debounced search coroutine, which tags the results with their favorite
 * status before publishing them. Playback commands go to PlaybackConnection, each playback update
 * is passed to the visualizer, and live metadata is added to the history. A minute-based sleep
 * timer and local track loading run in viewModelScope, and onCleared stops the visualizer and then
 * releases the connection.
 */
package cysara.pirateradio.viewmodel

import android.app.Application
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import cysara.pirateradio.data.model.LocalAudioTrack
import cysara.pirateradio.data.model.RadioStation
import cysara.pirateradio.data.repository.FavoritesRepository
import cysara.pirateradio.data.repository.HistoryRepository
import cysara.pirateradio.data.repository.LocalAudioRepository
import cysara.pirateradio.data.repository.RadioBrowserRepository
import cysara.pirateradio.player.AudioVisualizerManager
import cysara.pirateradio.player.PlaybackConnection
import cysara.pirateradio.ui.theme.AppTheme
import cysara.pirateradio.ui.theme.ThemePreferences

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RadioViewModel(application: Application) : AndroidViewModel(application) {

    private val radioRepo = RadioBrowserRepository()
    val favoritesRepo = FavoritesRepository(application)
    val localAudioRepo = LocalAudioRepository(application)
    val themePrefs = ThemePreferences(application)
    val historyRepo = HistoryRepository(application)
    val playbackConnection = PlaybackConnection(application)
    val visualizerManager = AudioVisualizerManager(application)

    private val _uiState = MutableStateFlow(RadioUiState())
    val uiState: StateFlow<RadioUiState> = _uiState.asStateFlow()

    private val _localTracks = MutableStateFlow<List<LocalAudioTrack>>(emptyList())
    val localTracks: StateFlow<List<LocalAudioTrack>> = _localTracks.asStateFlow()

    val playbackInfo = playbackConnection.playbackInfo
    
    val favoriteStations = favoritesRepo.favoriteStations
    val currentTheme = themePrefs.themeFlow
    val trackHistory = historyRepo.history

    private var searchJob: Job? = null

    init {
        loadCuratedStations()
        loadLocalTracks()

        // Each live title reported by the connection is stored in the history together with its
        // station.
        playbackConnection.onLiveMetadataReceived = { title, station ->
            historyRepo.addTrack(title, station)
        }

        // Each playbackInfo emission passes its isPlaying flag to the visualizer, and this
        // collection lasts as long as viewModelScope.
        viewModelScope.launch {
            playbackInfo.collect { info ->
                visualizerManager.start(info.isPlaying)
            }
        }
    }

    /**
     * Runs synchronously with no search call: each curated station gets its favorite flag from
     * favoritesRepo, and isLoading is cleared.
     */
    fun loadCuratedStations() {
        val curated = radioRepo.getCuratedStations()
        val updatedCurated = curated.map { station ->
            station.copy(isPinnedFavorite = favoritesRepo.isFavorite(station.id))
        }
        _uiState.value = _uiState.value.copy(
            stations = updatedCurated,
            isLoading = false
        )
    }

    fun onSearchQueryChanged(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
        triggerSearch()
    }

    fun onCountrySelected(country: String) {
        // Picking the country that is already selected switches back to "All", so picking "France"
        // twice leaves "All"; genres behave the same way below.
        val selection = if (country == _uiState.value.selectedCountry) "All" else country
        _uiState.value = _uiState.value.copy(selectedCountry = selection)
        triggerSearch()
    }

    fun onGenreSelected(genre: String) {
        val selection = if (genre == _uiState.value.selectedGenre) "All" else genre
        _uiState.value = _uiState.value.copy(selectedGenre = selection)
        triggerSearch()
    }

    fun onBitrateSelected(bitrate: BitrateFilter) {
        _uiState.value = _uiState.value.copy(selectedBitrate = bitrate)
        triggerSearch()
    }

    /**
     * Cancelling the pending job restarts the 350 ms delay, so a burst of calls runs only one
     * search. Because every filter is read from _uiState after the delay, that search uses the
     * latest values.
     */
    private fun triggerSearch() {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(350) // debounce typing interval
            _uiState.value = _uiState.value.copy(isLoading = true)

            // The "All" choice is not sent to the repository; it becomes an empty string instead.
            val cCountry = if (_uiState.value.selectedCountry == "All") "" else _uiState.value.selectedCountry
            val cGenre = if (_uiState.value.selectedGenre == "All") "" else _uiState.value.selectedGenre

            // The bitrate bounds are the min and max of the selected BitrateFilter.
            val resultStations = radioRepo.searchStations(
                _uiState.value.searchQuery,
                cCountry,
                cGenre,
                _uiState.value.selectedBitrate.min,
                _uiState.value.selectedBitrate.max
            )

            // Each result is tagged with its current favorite status from favoritesRepo before the
            // list is published.
            val matchedStations = resultStations.map { station ->
                station.copy(isPinnedFavorite = favoritesRepo.isFavorite(station.id))
            }

            _uiState.value = _uiState.value.copy(
                stations = matchedStations,
                isLoading = false
            )
        }
    }

    fun toggleFavorite(station: RadioStation) {
        // When the repository returns false, the limit message is put in uiState and the station
        // list stays unchanged.
        val added = favoritesRepo.toggleFavorite(station)
        if (!added) {
            _uiState.value = _uiState.value.copy(message = "Maximum 10 favorites reached! Unpin one to add another.")
            return
        }
        
        // Only the station with the matching id has its flag flipped here, so the list updates
        // without a new search.
        val updatedStations = _uiState.value.stations.map { s ->
            if (s.id == station.id) {
                s.copy(isPinnedFavorite = !s.isPinnedFavorite)
            } else s
        }
        _uiState.value = _uiState.value.copy(stations = updatedStations)
    }

    fun clearMessage() {
        _uiState.value = _uiState.value.copy(message = null)
    }

    fun playStation(station: RadioStation) {
        // The favorite flag is read fresh from the repository instead of being taken from the
        // passed station.
        val stationWithFav = station.copy(
            isPinnedFavorite = favoritesRepo.isFavorite(station.id)
        )
        playbackConnection.playStation(stationWithFav)
    }

    fun playLocalTrack(track: LocalAudioTrack) {
        // The whole current local list is passed along with the chosen track.
        playbackConnection.playLocalTrack(track, _localTracks.value)
    }

    fun togglePlayPause() = playbackConnection.togglePlayPause()
    fun seekTo(positionMs: Long) = playbackConnection.seekTo(positionMs)
    fun skipNext() = playbackConnection.skipToNext()
    fun skipPrevious() = playbackConnection.skipToPrevious()
    fun stop() = playbackConnection.stop()
    fun shutdown() = playbackConnection.shutdownService()

    // Sleep Timer logic
    private var sleepTimerJob: Job? = null
    private val _sleepTimerMinutesLeft = MutableStateFlow(0)
    val sleepTimerMinutesLeft: StateFlow<Int> = _sleepTimerMinutesLeft.asStateFlow()

    /**
     * Any running timer is cancelled first. A value of zero or less only sets the count to that
     * value and starts no countdown.
     */
    fun setSleepTimer(minutes: Int) {
        sleepTimerJob?.cancel()
        _sleepTimerMinutesLeft.value = minutes
        if (minutes <= 0) return

        sleepTimerJob = viewModelScope.launch {
            // For minutes = 3, the count becomes 2, 1 and 0 after the first, second and third
            // minute, and then playback is stopped. Cancelling the job stops the countdown before
            // stop() is reached.
            for (i in minutes downTo 1) {
                delay(60_000) // Wait 1 real minute
                _sleepTimerMinutesLeft.value = i - 1
            }
            stop() // Stop when timer hits zero
        }
    }

    fun cancelSleepTimer() {
        sleepTimerJob?.cancel()
        _sleepTimerMinutesLeft.value = 0
    }

    fun clearTrackHistory() = historyRepo.clearHistory()

    fun setTheme(theme: AppTheme) = themePrefs.setTheme(theme)

    /**
     * The device query runs in viewModelScope, and its result replaces the whole local track list.
     */
    fun loadLocalTracks() {
        viewModelScope.launch {
            val list = localAudioRepo.queryDeviceAudioFiles()
            _localTracks.value = list
        }
    }

    fun scanFolderUri(uri: Uri) {
        viewModelScope.launch {
            val found = localAudioRepo.scanFolderFromTreeUri(uri)
            // An empty scan leaves the previous list in place instead of clearing it.
            if (found.isNotEmpty()) {
                _localTracks.value = found
            }
        }
    }

    /**
     * The visualizer is stopped before the playback connection is released.
     */
    override fun onCleared() {
        super.onCleared()
        visualizerManager.stop()
        playbackConnection.release()
    }

    /**
     * The visualizer's FFT and waveform flows are exposed unchanged.
     */
    val fftData = visualizerManager.fftData
    val waveform = visualizerManager.waveform
}
