package cysara.pirateradio.data.model

/**
 * One radio station, with its stream address and optional descriptive fields. If not given,
 * bitrate defaults to 128, codec to MP3, and isPinnedFavorite to false.
 */
data class RadioStation(
    val id: String,
    val name: String,
    val streamUrl: String,
    val favicon: String = "",
    val country: String = "",
    val countryCode: String = "",
    val language: String = "",
    val tags: String = "",
    val bitrate: Int = 128,
    val codec: String = "MP3",
    val isPinnedFavorite: Boolean = false
)
