package cysara.pirateradio.data.model

/**
 * Says whether playback comes from a network radio stream or a local MP3 file.
 */
enum class PlaybackMode {
    RADIO_STREAM,
    LOCAL_MP3
}
