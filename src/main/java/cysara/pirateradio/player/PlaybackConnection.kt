/*
 * Keeps one Media3 MediaController connected to RadioPlaybackService and mirrors the player's
 * state into a StateFlow of ActivePlaybackInfo. The connection is built asynchronously, so a play
 * request made before it is ready is stored in pendingAction and run by the future's listener.
 * Player.Listener callbacks refresh the published state, start or stop a one-second position poll,
 * and on errors schedule delayed restarts of the last radio station, up to eight attempts.
 * Progress and reconnect jobs share one coroutine scope, and release cancels that scope and
 * releases the controller future, so nothing can be played after it.
 */
package cysara.pirateradio.player

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import cysara.pirateradio.data.model.ActivePlaybackInfo
import cysara.pirateradio.data.model.LocalAudioTrack
import cysara.pirateradio.data.model.PlaybackMode
import cysara.pirateradio.data.model.RadioStation
import cysara.pirateradio.service.RadioPlaybackService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@SuppressLint("UnsafeOptInUsageError")
class PlaybackConnection(private val context: Context) {
    /**
     * The future from buildAsync. connectToService checks isDone to avoid building a second
     * controller, and release passes it to releaseFuture.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Stays null until the future's listener succeeds. Every control method does nothing while it
     * is null, and only the two play methods queue their request.
     */
    private var mediaController: MediaController? = null

    /**
     * The single published state. Most updates copy the current value, but both play methods
     * replace it whole, which resets fields such as liveMetadata.
     */
    private val _playbackInfo = MutableStateFlow(ActivePlaybackInfo())
    val playbackInfo: StateFlow<ActivePlaybackInfo> = _playbackInfo.asStateFlow()

    /**
     * Main dispatcher with its own Job, so the progress and reconnect coroutines both stop when
     * release cancels this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private var progressJob: Job? = null
    /**
     * Holds at most one queued play request. It runs once after a successful connection and is
     * then cleared.
     */
    private var pendingAction: (() -> Unit)? = null

    /**
     * The station that auto-reconnect restarts. It is null after a local track or stop, and
     * triggerAutoReconnect then does nothing.
     */
    private var currentStation: RadioStation? = null
    /**
     * Counts retries since the last success. playStation, STATE_READY and isPlaying becoming true
     * set it back to zero.
     */
    private var reconnectAttempts = 0
    private var reconnectJob: Job? = null

    /**
     * Receives the combined artist and title text, then the current title from the published
     * state.
     */
    var onLiveMetadataReceived: ((String, String) -> Unit)? = null

    companion object {
        private const val TAG = "PlaybackConnection"
    }

    init {
        connectToService()
    }

    private fun connectToService() {
        // A connection still pending is kept: its listener runs the latest queued action.
        if (controllerFuture?.isDone == false) return
        Log.d(TAG, "Connecting to RadioPlaybackService...")
        val sessionToken = SessionToken(
            context,
            ComponentName(context, RadioPlaybackService::class.java)
        )

        // With directExecutor the listener runs on the thread that completes the future, or at
        // once if it is already done.
        val future = MediaController.Builder(context, sessionToken).buildAsync()
        controllerFuture = future
        future.addListener({
            try {
                // get() throws when the connection failed. The catch leaves mediaController null,
                // and because the future is now done, the next play call builds a new one.
                mediaController = future.get().also { controller ->
                    controller.addListener(playerListener)
                }
                Log.d(TAG, "MediaController connected successfully")
                // Reads whatever the service is already playing, so an existing session shows up
                // without a new play request.
                updateStateFromController()
                
                // Run any queued action if the service connection completed
                pendingAction?.invoke()
                pendingAction = null
            } catch (e: Exception) {
                Log.e(TAG, "Error connecting to MediaSessionService", e)
            }
        }, MoreExecutors.directExecutor())
    }

    /**
     * A new station request resets the retry count and cancels any waiting reconnect, so an old
     * retry cannot replace this station.
     */
    fun playStation(station: RadioStation) {
        currentStation = station
        reconnectAttempts = 0
        stopAutoReconnect()

        val action: () -> Unit = {
            mediaController?.let { player ->
                val streamUri = Uri.parse(station.streamUrl)
                val mediaItem = MediaItem.Builder()
                    .setMediaId(station.id)
                    .setUri(streamUri)
                    .setRequestMetadata(
                        MediaItem.RequestMetadata.Builder()
                            .setMediaUri(streamUri)
                            .build()
                    )
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setSubtitle("${station.country} • ${station.codec} ${station.bitrate}kbps")
                            .setDisplayTitle(station.name)
                            .build()
                    )
                    .build()

                // Published before the player commands so the UI shows buffering at once.
                // isPlaying becomes true only through onIsPlayingChanged.
                _playbackInfo.value = ActivePlaybackInfo(
                    title = station.name,
                    subtitle = "${station.country} • ${station.codec} ${station.bitrate}kbps",
                    streamUrlOrUri = station.streamUrl,
                    isPlaying = false,
                    isBuffering = true,
                    playbackMode = PlaybackMode.RADIO_STREAM,
                    stationId = station.id,
                    isFavorite = station.isPinnedFavorite
                )

                // Stopping and clearing first keeps the previous item from continuing while the
                // new one is set.
                player.stop()
                player.clearMediaItems()
                player.setMediaItem(mediaItem)
                player.prepare()
                player.play()
            }
        }

        if (mediaController == null) {
            Log.d(TAG, "Controller not ready yet, queuing playStation action")
            // Only the latest request is kept. A second call before the connection finishes
            // replaces the first and waits for the same controller future.
            pendingAction = action
            connectToService()
        } else {
            action()
        }
    }

    fun playLocalTrack(track: LocalAudioTrack, playlist: List<LocalAudioTrack> = emptyList()) {
        // A local track ends the radio station, so neither a pending nor a later reconnect restarts it.
        currentStation = null
        stopAutoReconnect()

        val action: () -> Unit = {
            mediaController?.let { player ->
                val mediaItems = if (playlist.isNotEmpty()) {
                    // With a playlist, every track is queued and the requested track only picks
                    // the start position.
                    playlist.map { t ->
                        MediaItem.Builder()
                            .setMediaId(t.id.toString())
                            .setUri(t.contentUri)
                            .setRequestMetadata(
                                MediaItem.RequestMetadata.Builder()
                                    .setMediaUri(t.contentUri)
                                    .build()
                            )
                            .setMediaMetadata(
                                MediaMetadata.Builder()
                                    .setTitle(t.title)
                                    .setArtist(t.artist)
                                    .setAlbumTitle(t.album)
                                    .build()
                            )
                            .build()
                    }
                } else {
                    listOf(
                        MediaItem.Builder()
                            .setMediaId(track.id.toString())
                            .setUri(track.contentUri)
                            .setRequestMetadata(
                                MediaItem.RequestMetadata.Builder()
                                    .setMediaUri(track.contentUri)
                                    .build()
                            )
                            .setMediaMetadata(
                                MediaMetadata.Builder()
                                    .setTitle(track.title)
                                    .setArtist(track.artist)
                                    .setAlbumTitle(track.album)
                                    .build()
                            )
                            .build()
                    )
                }

                // Determine start index based on track ID if playlist provided
                val startIndex = playlist.indexOfFirst { it.id == track.id }.coerceAtLeast(0)

                // durationMs comes from the track until the controller reports its own duration
                // through updateStateFromController or the progress poll.
                _playbackInfo.value = ActivePlaybackInfo(
                    title = track.title,
                    subtitle = track.artist,
                    streamUrlOrUri = track.contentUri.toString(),
                    isPlaying = false,
                    isBuffering = true,
                    playbackMode = PlaybackMode.LOCAL_MP3,
                    currentPositionMs = 0L,
                    durationMs = track.durationMs
                )

                player.stop()
                player.clearMediaItems()
                // Example: if the track is absent, or the playlist is empty, indexOfFirst gives
                // -1, coerceAtLeast turns it into 0, and the first queued item starts at position
                // 0.
                player.setMediaItems(mediaItems, startIndex, 0L)
                player.prepare()
                player.play()
            }
        }

        if (mediaController == null) {
            pendingAction = action
            connectToService()
        } else {
            action()
        }
    }

    /**
     * Does nothing before the controller connects. Unlike the play methods, this request is not
     * queued.
     */
    fun togglePlayPause() {
        val player = mediaController ?: return
        if (player.isPlaying) {
            player.pause()
        } else {
            player.play()
        }
    }

    fun seekTo(positionMs: Long) {
        mediaController?.seekTo(positionMs)
    }

    fun skipToNext() {
        // For a single radio item there is no next item, and Media3 then leaves playback
        // unchanged.
        mediaController?.seekToNextMediaItem()
    }

    fun skipToPrevious() {
        mediaController?.seekToPreviousMediaItem()
    }

    /**
     * Cancelling the reconnect and clearing currentStation together means no later error can
     * restart the station.
     */
    fun stop() {
        stopAutoReconnect()
        currentStation = null
        mediaController?.stop()
        mediaController?.clearMediaItems()
        // copy keeps playbackMode, stationId and position fields, and only the text and flags are
        // blanked.
        _playbackInfo.value = _playbackInfo.value.copy(isPlaying = false, isBuffering = false, streamUrlOrUri = "", title = "", subtitle = "", liveMetadata = "")
        stopProgressTracking()
    }

    /**
     * Called only from onPlayerError. With no current station, as after a local track or stop,
     * there is nothing to restart.
     */
    private fun triggerAutoReconnect() {
        val station = currentStation ?: return
        // Several errors during one wait schedule only a single retry.
        if (reconnectJob?.isActive == true) return

        // Attempts 1 to 3 wait 3 s and attempts 4 to 8 wait 6 s, so eight retries take about 39 s.
        // The next error then shows the offline message instead.
        if (reconnectAttempts >= 8) {
            Log.d(TAG, "Max reconnect attempts reached for ${station.name}")
            _playbackInfo.value = _playbackInfo.value.copy(
                subtitle = "Station offline (tap play to retry)"
            )
            return
        }

        reconnectJob = scope.launch {
            // The count rises when the coroutine runs, so the subtitle and log show the attempt
            // about to be made.
            reconnectAttempts++
            val backoffSeconds = if (reconnectAttempts <= 3) 3L else 6L
            Log.d(TAG, "Auto-reconnect attempt $reconnectAttempts in ${backoffSeconds}s...")

            _playbackInfo.value = _playbackInfo.value.copy(
                isBuffering = true,
                subtitle = "Reconnecting (attempt $reconnectAttempts)..."
            )

            delay(backoffSeconds * 1000L)

            // During the delay the station may have been cleared by stop or playLocalTrack, and
            // the retry is then skipped.
            val player = mediaController ?: return@launch
            if (currentStation == null) return@launch

            try {
                val streamUri = Uri.parse(station.streamUrl)
                val mediaItem = MediaItem.Builder()
                    .setMediaId(station.id)
                    .setUri(streamUri)
                    .setRequestMetadata(
                        MediaItem.RequestMetadata.Builder()
                            .setMediaUri(streamUri)
                            .build()
                    )
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setSubtitle("${station.country} • ${station.codec} ${station.bitrate}kbps")
                            .setDisplayTitle(station.name)
                            .build()
                    )
                    .build()

                player.stop()
                player.clearMediaItems()
                player.setMediaItem(mediaItem)
                player.prepare()
                player.play()
            } catch (e: Exception) {
                Log.e(TAG, "Error in auto-reconnect attempt", e)
            }
        }
    }

    private fun stopAutoReconnect() {
        reconnectJob?.cancel()
        reconnectJob = null
    }

    /**
     * Stops playback first, then asks the service to stop itself through an intent action.
     * startService can throw on some platform states, and that is only logged.
     */
    fun shutdownService() {
        stop()
        try {
            val intent = Intent(context, RadioPlaybackService::class.java).apply {
                action = RadioPlaybackService.ACTION_STOP_SERVICE
            }
            context.startService(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error shutting down service", e)
        }
    }

    /**
     * Called from the connection callback and from the state listeners.
     */
    private fun updateStateFromController() {
        val controller = mediaController ?: return
        val currentItem = controller.currentMediaItem
        val isBuffering = controller.playbackState == Player.STATE_BUFFERING
        val isPlaying = controller.isPlaying

        // Radio items set only displayTitle, so the title is null for them and the station name
        // published by playStation is kept.
        val title = currentItem?.mediaMetadata?.title?.toString() ?: _playbackInfo.value.title
        // After an error the subtitle keeps the text set by onPlayerError and triggerAutoReconnect.
        val artist = (currentItem?.mediaMetadata?.artist ?: currentItem?.mediaMetadata?.subtitle)?.toString()
            ?.takeIf { controller.playerError == null } ?: _playbackInfo.value.subtitle

        _playbackInfo.value = _playbackInfo.value.copy(
            title = title,
            subtitle = artist,
            isPlaying = isPlaying,
            isBuffering = isBuffering,
            currentPositionMs = controller.currentPosition.coerceAtLeast(0L),
            durationMs = controller.duration.coerceAtLeast(0L)
        )
    }

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(playing: Boolean) {
            Log.d(TAG, "onIsPlayingChanged: $playing")
            updateStateFromController()
            // Being audible counts as a successful connection, so the retry budget resets and a
            // waiting retry is dropped.
            if (playing) {
                reconnectAttempts = 0
                stopAutoReconnect()
                startProgressTracking()
            } else {
                stopProgressTracking()
            }
        }

        override fun onPlaybackStateChanged(state: Int) {
            val stateName = when (state) {
                Player.STATE_IDLE -> "IDLE"
                Player.STATE_BUFFERING -> "BUFFERING"
                Player.STATE_READY -> "READY"
                Player.STATE_ENDED -> "ENDED"
                else -> "UNKNOWN"
            }
            Log.d(TAG, "onPlaybackStateChanged: $stateName")
            updateStateFromController()
            // READY also counts as success, even before playback actually starts.
            if (state == Player.STATE_READY) {
                reconnectAttempts = 0
                stopAutoReconnect()
            }
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            val title = mediaMetadata.title?.toString()
            var combined = mediaMetadata.artist?.toString() ?: ""
            // Artist "A" with title "T" gives "A - T". A title with a blank artist gives "T", and
            // no title or a blank one leaves just the artist.
            if (title != null && title.isNotBlank() && combined.isNotBlank()) {
                combined = "$combined - $title"
            } else if (!title.isNullOrBlank()) {
                combined = title
            }

            // A blank result is not published, so the previous liveMetadata stays.
            if (combined.isNotBlank()) {
                _playbackInfo.value = _playbackInfo.value.copy(liveMetadata = combined)
                // The second argument is the station or track title, not the title from the stream
                // metadata.
                onLiveMetadataReceived?.invoke(combined, _playbackInfo.value.title)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.e(TAG, "onPlayerError: ${error.errorCodeName}", error)
            // The subtitle set here survives updateStateFromController while the error remains,
            // until triggerAutoReconnect replaces it.
            _playbackInfo.value = _playbackInfo.value.copy(
                subtitle = "Connection lost: Reconnecting...",
                isPlaying = false,
                isBuffering = false
            )
            triggerAutoReconnect()
        }
    }

    private fun startProgressTracking() {
        // Cancelling first keeps a single poll loop even if isPlaying flips to true twice.
        stopProgressTracking()
        progressJob = scope.launch {
            while (isActive) {
                mediaController?.let { controller ->
                    if (controller.isPlaying) {
                        val position = controller.currentPosition.coerceAtLeast(0L)
                        val duration = controller.duration.coerceAtLeast(0L)
                        _playbackInfo.value = _playbackInfo.value.copy(
                            currentPositionMs = position,
                            durationMs = duration
                        )
                    }
                }
                // A one-second interval, so the published position can lag the player by up to a
                // second.
                delay(1000)
            }
        }
    }

    private fun stopProgressTracking() {
        progressJob?.cancel()
        progressJob = null
    }

    fun release() {
        stopProgressTracking()
        // A reconnect still waiting must not drive the released controller.
        scope.cancel()
        // The future is released even if it never completed, which also covers a connection still
        // pending.
        controllerFuture?.let {
            MediaController.releaseFuture(it)
        }
    }
}
