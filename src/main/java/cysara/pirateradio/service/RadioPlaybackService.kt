/*
 * Runs background radio playback: onCreate builds an ExoPlayer that streams over HTTP, wraps it in
 * a MediaSession with a notification, and publishes the player's audio session ID. The companion
 * holds that ID for other code to read, such as the visualizer manager, which attaches a hardware
 * Visualizer only while the ID is above zero. Controllers add items through the session callback,
 * which fills in a playable URI for each one. A custom stop intent tears playback down, and
 * onDestroy resets the shared ID and then releases the player and the session.
 */
package cysara.pirateradio.service

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import cysara.pirateradio.MainActivity
import cysara.pirateradio.PirateRadioApp

@UnstableApi
class RadioPlaybackService : MediaSessionService() {

    private var mediaSession: MediaSession? = null
    /**
     * Assigned in onCreate; onStartCommand and onDestroy read it, so they depend on onCreate
     * having run first.
     */
    private lateinit var player: ExoPlayer

    companion object {
        private const val TAG = "RadioPlaybackService"
        const val ACTION_STOP_SERVICE = "cysara.pirateradio.action.STOP_SERVICE"

        /**
         * Process-wide and writable only here: it is set when the player is built and reset to
         * unset in onDestroy, so readers never see the ID of a released player.
         */
        var currentAudioSessionId: Int = C.AUDIO_SESSION_ID_UNSET
            private set
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "RadioPlaybackService onCreate")

        // 1. Configure audio attributes and the HTTP DataSource Factory
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

        // Connect and read each time out after 15000 ms (15 s), and redirects may switch between
        // http and https.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("PirateRadio/1.0 (Android; ExoPlayer)")
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true)

        // Wrapping the HTTP factory lets DefaultDataSource also open local URIs, while network
        // URIs still go through the settings above.
        val dataSourceFactory = DefaultDataSource.Factory(this, httpDataSourceFactory)

        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

        // 2. Initialize ExoPlayer with audio attributes for background playback
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        // Bind Audio Session ID for waveform visualizer processing
        currentAudioSessionId = player.audioSessionId

        // 3. Create pending intent for tapping notification (opens MainActivity)
        val sessionActivityPendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 4. Create the MediaSession
        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(sessionActivityPendingIntent)
            .setCallback(MediaSessionCallback())
            .build()

        // 5. Post the playback notification in the app's own channel
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).setChannelId(PirateRadioApp.PLAYBACK_CHANNEL_ID).build()
        )
    }

    // Resolves a playable URI for each added item from its request metadata,
    // local configuration or media ID.
    private class MediaSessionCallback : MediaSession.Callback {
        /**
         * Picks the first present source in this order: request metadata URI, then the local
         * configuration URI, then the media ID. For example, an item that carries only a media ID
         * gets that ID parsed as its URI.
         */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controllerInfo: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> {
            Log.d(TAG, "onAddMediaItems called with ${mediaItems.size} items")
            val resolvedItems = mediaItems.map { item ->
                val uriStr = item.requestMetadata.mediaUri?.toString()
                    ?: item.localConfiguration?.uri?.toString()
                    ?: item.mediaId
                item.buildUpon().setUri(Uri.parse(uriStr)).build()
            }.toMutableList()
            // Resolution happens synchronously, so an already completed future is returned.
            return Futures.immediateFuture(resolvedItems)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stops and clears the player before dropping the notification and the service;
        // START_NOT_STICKY keeps the system from recreating the service after this.
        if (intent?.action == ACTION_STOP_SERVICE) {
            Log.d(TAG, "ACTION_STOP_SERVICE received. Stopping playback and service.")
            player.stop()
            player.clearMediaItems()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Every controller gets the same session; it is null once onDestroy has run.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaSession

    override fun onDestroy() {
        Log.d(TAG, "RadioPlaybackService onDestroy")
        // Reset before release so the visualizer stops treating this session as valid.
        currentAudioSessionId = C.AUDIO_SESSION_ID_UNSET
        // The player is released before the session, and only when a session exists.
        mediaSession?.run {
            player.release()
            release()
            mediaSession = null
        }
        super.onDestroy()
    }
}
