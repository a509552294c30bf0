/*
 * Renders a compact player bar for either a live stream or a local MP3, switching its controls by
 * playback mode, and opens a full-screen visualizer dialog when the small spectrum is tapped.
 * Every action goes out through the callbacks. The bar keeps only two pieces of UI state: whether
 * the visualizer is open, and the slider fraction during a drag. formatTime turns millisecond
 * positions into the labels used by the seek row and by other screens.
 */
package cysara.pirateradio.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cysara.pirateradio.data.model.ActivePlaybackInfo
import cysara.pirateradio.data.model.PlaybackMode
import cysara.pirateradio.ui.theme.PirateColorPalette

@Composable
fun MiniPlayerBar(
    playbackInfo: ActivePlaybackInfo,
    fftData: FloatArray,
    waveform: FloatArray,
    palette: PirateColorPalette,
    onPlayPause: () -> Unit,
    onStop: () -> Unit,
    onCloseClick: () -> Unit,
    onNext: () -> Unit,
    onPrev: () -> Unit,
    onSeek: (Long) -> Unit,
    onLikeToggle: () -> Unit
) {
    // Survives recomposition but not leaving the composition; closing the dialog sets it back to
    // false.
    var showVisualizer by remember { mutableStateOf(false) }
    // Non-null only while the user drags the slider.
    var dragFraction by remember { mutableStateOf<Float?>(null) }
    // Local playback gets previous/next buttons and the seek row, while live streams get the like
    // button and the "On Air" label.
    val isLocal = playbackInfo.playbackMode == PlaybackMode.LOCAL_MP3
    val buttonSize = Modifier.size(36.dp)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(palette.surface)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Canvas(
                modifier = Modifier
                    .size(width = 48.dp, height = 28.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(palette.surfaceVariant)
                    .semantics { contentDescription = "Open Visualizer" }
                    .clickable { showVisualizer = true }
            ) {
                // The thumbnail uses the same drawSpectrum as the visualizer dialog, scaled into
                // 48 by 28 dp.
                drawSpectrum(fftData, palette)
            }
            Spacer(modifier = Modifier.width(10.dp))
            // Weight 1 lets the text column take whatever width the fixed-size buttons leave, so
            // long titles are ellipsized instead of pushing buttons off the bar.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    playbackInfo.title, color = palette.textPrimary, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Text(
                    playbackInfo.subtitle, color = palette.textSecondary, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // The live metadata line appears only when the stream supplied something
                // non-blank.
                if (playbackInfo.liveMetadata.isNotBlank()) {
                    Text(
                        playbackInfo.liveMetadata, color = palette.accent, fontSize = 11.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
                // Buffering takes precedence over the "On Air" label, which is shown only for a
                // playing live stream.
                if (playbackInfo.isBuffering) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(10.dp), color = palette.primary, strokeWidth = 1.5.dp)
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("Buffering...", color = palette.textSecondary, fontSize = 10.sp)
                    }
                } else if (playbackInfo.isPlaying && !isLocal) {
                    Text("On Air", color = palette.primary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Liking needs a station id, so a stream with a blank id shows no heart.
            if (!isLocal && playbackInfo.stationId.isNotBlank()) {
                IconButton(onClick = onLikeToggle, modifier = buttonSize) {
                    Icon(
                        imageVector = if (playbackInfo.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (playbackInfo.isFavorite) "Unlike" else "Like",
                        tint = palette.accent
                    )
                }
            }
            if (isLocal) {
                IconButton(onClick = onPrev, modifier = buttonSize) {
                    Icon(Icons.Filled.SkipPrevious, contentDescription = "Previous", tint = palette.textPrimary)
                }
            }
            IconButton(onClick = onPlayPause, modifier = buttonSize) {
                Icon(
                    imageVector = if (playbackInfo.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (playbackInfo.isPlaying) "Pause" else "Play",
                    tint = palette.primary
                )
            }
            if (isLocal) {
                IconButton(onClick = onNext, modifier = buttonSize) {
                    Icon(Icons.Filled.SkipNext, contentDescription = "Next", tint = palette.textPrimary)
                }
            }
            IconButton(onClick = onStop, modifier = buttonSize) {
                Icon(Icons.Filled.Stop, contentDescription = "Stop", tint = palette.textPrimary)
            }
            // Close fires onCloseClick, the same callback the visualizer's shutdown button ends
            // with.
            IconButton(onClick = onCloseClick, modifier = buttonSize) {
                ComposableSingletonsPlayerBar.shutdownIcon()
            }
        }
        // Shown only for local tracks with a known duration, which also keeps the division below
        // from dividing by zero.
        if (isLocal && playbackInfo.durationMs > 0) {
            val duration = playbackInfo.durationMs
            // A drag value wins over the player position, so incoming position updates don't pull
            // the thumb back mid-drag. The position is clamped, e.g. 210000 ms of 200000 gives
            // 1.0.
            val fraction = dragFraction ?: (playbackInfo.currentPositionMs.toFloat() / duration).coerceIn(0f, 1f)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The left label follows the thumb, so during a drag it shows the time being
                // dragged to.
                Text(formatTime((fraction * duration).toLong()), color = palette.textSecondary, fontSize = 10.sp)
                // onValueChange only records the fraction, and the seek happens once at release:
                // releasing at 0.25 of 200000 ms calls onSeek(50000). Clearing dragFraction
                // afterwards hands the thumb back to the player position.
                Slider(
                    value = fraction,
                    onValueChange = { dragFraction = it },
                    onValueChangeFinished = {
                        dragFraction?.let { onSeek((it * duration).toLong()) }
                        dragFraction = null
                    },
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    colors = SliderDefaults.colors(
                        thumbColor = palette.primary,
                        activeTrackColor = palette.primary,
                        inactiveTrackColor = palette.cardBorder
                    )
                )
                Text(formatTime(duration), color = palette.textSecondary, fontSize = 10.sp)
            }
        }
    }

    // The dialog is composed outside the bar's Column. Its shutdown first closes the dialog and
    // then runs onCloseClick.
    if (showVisualizer) {
        VisualizerView(
            fftData = fftData,
            waveform = waveform,
            palette = palette,
            onClose = { showVisualizer = false },
            onShutdown = {
                showVisualizer = false
                onCloseClick()
            }
        )
    }
}

/** A time as "m:ss". */
internal fun formatTime(ms: Long): String {
    // Integer division truncates and minutes are not wrapped into hours: 125999 ms gives "2:05"
    // and 3725000 ms gives "62:05".
    val totalSeconds = ms / 1000
    return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}
