package cysara.pirateradio.data.model

/**
 * Snapshot of what the player has loaded, for radio streams and local MP3s alike. The defaults
 * describe the idle state before anything is chosen, and times are in milliseconds.
 */
data class ActivePlaybackInfo(
    val title: String = "No station selected",
    val subtitle: String = "Select a stream or MP3",
    val streamUrlOrUri: String = "",
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val playbackMode: PlaybackMode = PlaybackMode.RADIO_STREAM,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val liveMetadata: String = "",
    val stationId: String = "",
    val isFavorite: Boolean = false
)
