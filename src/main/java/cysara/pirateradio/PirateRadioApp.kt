/*
 * Creates the notification channel for playback notifications when the application process starts.
 */
package cysara.pirateradio

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class PirateRadioApp : Application() {

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            PLAYBACK_CHANNEL_ID,
            "Radio Playback",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Pirate Radio live audio and local MP3 playback controls"
            // Keeps launcher icons from showing a badge for notifications in this channel.
            setShowBadge(false)
        }
        // Creating a channel whose ID already exists does not add a second one, so calling this on
        // every start is harmless.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Notifications must use this ID to be posted to the channel created above.
         */
        const val PLAYBACK_CHANNEL_ID = "pirate_radio_playback_channel"
    }
}
