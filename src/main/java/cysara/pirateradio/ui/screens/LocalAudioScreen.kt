/*
 * Shows the local audio library, asking for the media-read permission when needed and offering a
 * folder picker as a second source. The permission result and the picked folder are both forwarded
 * to RadioViewModel, which fills localTracks; this screen only renders that list and starts
 * playback of a tapped track. The playing track is highlighted by matching its content uri against
 * the player's stream url or uri.
 */
package cysara.pirateradio.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cysara.pirateradio.data.model.LocalAudioTrack
import cysara.pirateradio.ui.components.formatTime
import cysara.pirateradio.ui.theme.PirateColorPalette
import cysara.pirateradio.viewmodel.RadioViewModel

@Composable
fun LocalAudioScreen(viewModel: RadioViewModel, palette: PirateColorPalette) {
    val context = LocalContext.current
    val tracks by viewModel.localTracks.collectAsState()
    val playbackInfo by viewModel.playbackInfo.collectAsState()
    // API 33 and later read audio through READ_MEDIA_AUDIO, and older releases use
    // READ_EXTERNAL_STORAGE.
    val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
    // Seeded from the current permission status on first composition; afterwards only the request
    // result updates it.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
    }
    // Tracks are loaded only after a grant returned here. A denial just keeps the Grant Access
    // button visible.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted = ok
        if (ok) viewModel.loadLocalTracks()
    }
    // A cancelled picker returns null, which is ignored.
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) viewModel.scanFolderUri(uri)
    }
    val buttonColors = ButtonDefaults.buttonColors(containerColor = palette.primary, contentColor = palette.background)
    val buttonShape = RoundedCornerShape(12.dp)

    // Keyed on Unit, so the request is made once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (!granted) permissionLauncher.launch(permission)
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("${tracks.size} tracks", color = palette.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Row {
                if (!granted) {
                    Button({ permissionLauncher.launch(permission) }, colors = buttonColors, shape = buttonShape) { Text("Grant Access") }
                    Spacer(modifier = Modifier.width(8.dp))
                }
                // Pick Folder stays available with or without the permission. launch(null) opens
                // the picker without a starting location.
                Button({ folderLauncher.launch(null) }, colors = buttonColors, shape = buttonShape) { Text("Pick Folder") }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))

        // An empty list shows the same message whether access is missing, no load has run yet, or
        // nothing was found.
        if (tracks.isEmpty()) {
            Text("No audio files found", color = palette.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(top = 24.dp))
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Track ids serve as lazy list keys, so each row keeps its identity as the list
                // changes.
                items(tracks, key = { it.id }) { track ->
                    LocalTrackRow(
                        track = track,
                        isCurrent = track.contentUri.toString() == playbackInfo.streamUrlOrUri,
                        palette = palette,
                        onClick = { viewModel.playLocalTrack(track) }
                    )
                }
            }
        }
    }
}

/**
 * One tappable card per track. The border and title switch to the primary color for the current
 * track.
 */
@Composable
private fun LocalTrackRow(track: LocalAudioTrack, isCurrent: Boolean, palette: PirateColorPalette, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.surface)
            .border(1.dp, if (isCurrent) palette.primary else palette.cardBorder, shape)
            .clickable(onClick = onClick)
            .padding(12.dp)
    ) {
        Text(
            track.title,
            color = if (isCurrent) palette.primary else palette.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Duration is added only when known: 185000 ms gives "artist • 3:05", while folder-scanned
        // tracks, which carry 0, show just the artist.
        Text(
            if (track.durationMs > 0) "${track.artist} • ${formatTime(track.durationMs)}" else track.artist,
            color = palette.textSecondary,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
