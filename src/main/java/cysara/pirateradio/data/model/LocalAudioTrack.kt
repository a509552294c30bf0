package cysara.pirateradio.data.model

import android.net.Uri

/**
 * One local audio file, reached through its content Uri, with duration in milliseconds and size in
 * bytes.
 */
data class LocalAudioTrack(
    val id: Long,
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val contentUri: Uri,
    val sizeBytes: Long = 0,
    val displayName: String = ""
)
