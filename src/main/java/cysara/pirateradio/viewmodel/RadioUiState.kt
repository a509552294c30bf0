/*
 * An immutable holder, with defaults, for the station list, loading flag, search text, country,
 * genre and bitrate selections, and an optional message.
 */
package cysara.pirateradio.viewmodel

import cysara.pirateradio.data.model.RadioStation

data class RadioUiState(
    val stations: List<RadioStation> = emptyList(),
    val isLoading: Boolean = false,
    val searchQuery: String = "",
    val selectedCountry: String = "All",
    val selectedGenre: String = "All",
    val selectedBitrate: BitrateFilter = BitrateFilter.ALL,
    val message: String? = null
)
