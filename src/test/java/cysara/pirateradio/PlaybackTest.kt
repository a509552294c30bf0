package cysara.pirateradio

import android.Manifest
import android.media.audiofx.Visualizer
import android.net.Uri
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import cysara.pirateradio.data.model.LocalAudioTrack
import cysara.pirateradio.data.model.RadioStation
import cysara.pirateradio.data.repository.CuratedStations
import cysara.pirateradio.player.PlaybackConnection
import cysara.pirateradio.service.RadioPlaybackService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.ServerSocket

/** Playing a station through the controller and the service, the mini player, the visualizer and shutdown. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val harness = AppHarness()

    @Before
    fun setUp() {
        MediaCodecUtil.clearDecoderInfoCache()
        harness.bindService()
        harness.launch()
    }

    @After
    fun tearDown() = harness.close()

    /** Rock FM of the Radio tab, its stream served by the test. */
    private fun playRockFm() {
        harness.viewModel.playStation(CuratedStations.STATIONS[0].copy(streamUrl = harness.startStream()))
        harness.waitFor(what = "buffering") { harness.shows("Buffering...") }
        harness.assertShows("Rock FM", "Romania • AAC 64kbps")
        harness.streamGate.countDown()
        harness.waitFor(what = "playing") { harness.shows("On Air") && harness.shows("Pause") }
    }

    @Test
    fun aPlayingStationShowsItsLiveTitleAndAnswersTheMiniPlayer() {
        val viewModel = harness.viewModel
        playRockFm()
        harness.assertShows("Playing")
        harness.waitFor(what = "the live title") { harness.shows("Test Artist - Test Song") }
        assertEquals(listOf("Test Artist - Test Song" to "Rock FM"), viewModel.trackHistory.value.map { it.title to it.stationName })
        assertEquals(PirateRadioApp.PLAYBACK_CHANNEL_ID, shadowOf(harness.service!!.get()).lastForegroundNotification.channelId)

        harness.click("Like")
        assertEquals(listOf("curated_ro_rockfm"), viewModel.favoriteStations.value.map { it.id })
        harness.assertShows("Unlike", "Unpin Rock FM")
        harness.click("Pause")
        harness.waitFor(what = "paused") { harness.shows("Play") && !harness.shows("On Air") }
        harness.click("Play")
        harness.waitFor(what = "playing again") { harness.shows("On Air") }

        val bars = viewModel.fftData.value
        harness.waitFor(what = "moving bars") { !viewModel.fftData.value.contentEquals(bars) }
        harness.click("Open Visualizer")
        harness.assertShows("Visualizer", "Close Visualizer")
        harness.click("Close Visualizer")
        assertFalse(harness.shows("Close Visualizer"))
        harness.click("Open Visualizer")
        harness.click("Shutdown App")
        harness.assertShows("Shutdown PirateRadio")
        assertFalse(harness.shows("Close Visualizer"))
        harness.click("Cancel")
        assertFalse(harness.shows("Shutdown PirateRadio"))

        harness.click("Stop")
        harness.waitFor(what = "idle bars") { viewModel.fftData.value.all { it == 0.05f } }
        harness.assertShows("Play")
        assertFalse(harness.shows("On Air") || harness.shows("Playing"))
    }

    /** A device's Visualizer: ShadowVisualizer leaves its static capture limits unshadowed. */
    @Implements(Visualizer::class)
    class DeviceVisualizer : ShadowVisualizer() {
        companion object {
            @JvmStatic @Implementation fun getCaptureSizeRange() = intArrayOf(128, 1024)
            @JvmStatic @Implementation fun getMaxCaptureRate() = 20_000
        }
    }

    @Test
    @Config(shadows = [DeviceVisualizer::class])
    fun withRecordAudioThePlayingStationFeedsTheHardwareVisualizer() {
        playRockFm()
        val player = harness.service!!.get().sessions.single().player as ExoPlayer
        assertTrue(RadioPlaybackService.currentAudioSessionId > 0)
        assertEquals(player.audioSessionId, RadioPlaybackService.currentAudioSessionId)
        // Granted while the simulation draws: the next playback update binds the hardware Visualizer in its place.
        shadowOf(harness.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val visualizer = { ReflectionHelpers.getField<Visualizer?>(harness.viewModel.visualizerManager, "visualizer") }
        harness.waitFor(what = "the hardware visualizer") { visualizer() != null }
        val device = Shadow.extract<ShadowVisualizer>(visualizer()!!)
        device.setSource(object : ShadowVisualizer.VisualizerSource {
            override fun getWaveForm(waveform: ByteArray) = 0.also { waveform.fill(192.toByte()) }
            override fun getFft(fft: ByteArray) = 0.also { fft.fill(40) }
        })
        // A stopped simulation may still finish the frame it was drawing; one still running redraws every 40 ms.
        Thread.sleep(100)
        device.triggerDataCapture()
        Thread.sleep(200)
        assertTrue(harness.viewModel.fftData.value.all { it in 0.7f..0.71f })
        assertTrue(harness.viewModel.waveform.value.all { it == 0.5f })
    }

    @Test
    fun aStreamThatFailsIsRetriedEightTimesThenReportedOffline() {
        val closed = ServerSocket(0).use { it.localPort }
        harness.viewModel.playStation(RadioStation("dead", "Dead Station", "http://127.0.0.1:$closed/live.mp3"))
        for (attempt in 1..8) {
            harness.waitFor(20_000, "retry $attempt") { harness.shows("Reconnecting (attempt $attempt)...") }
            // The retry waits 3 s for attempts 1 to 3 and 6 s after that.
            harness.idle(if (attempt <= 3) 2800 else 5800, 100)
            harness.assertShows("Reconnecting (attempt $attempt)...")
        }
        harness.waitFor(20_000, "giving up") { harness.shows("Station offline (tap play to retry)") }
    }

    @Test
    fun playRequestsMadeBeforeTheControllerConnectsShareOneConnection() {
        val session = harness.service!!.get().sessions.single()
        val controllers = session.connectedControllers.size
        val connection = PlaybackConnection(harness.app)
        val rockFm = CuratedStations.STATIONS[0].copy(streamUrl = harness.startStream())
        connection.playStation(rockFm)
        connection.playStation(rockFm)
        harness.streamGate.countDown()
        harness.waitFor(what = "playing") { connection.playbackInfo.value.isPlaying }
        assertEquals(controllers + 1, session.connectedControllers.size)
        connection.release()
    }

    @Test
    fun aLocalTrackStartedAfterAFailingStationIsNotReplacedByItsRetry() {
        val closed = ServerSocket(0).use { it.localPort }
        harness.viewModel.playStation(RadioStation("dead", "Dead Station", "http://127.0.0.1:$closed/live.mp3"))
        harness.waitFor(20_000, "a retry") { harness.shows("Reconnecting (attempt 1)...") }
        // A missing file fails too, while the station's retry is still waiting.
        val missing = Uri.fromFile(File("missing.mp3").absoluteFile)
        harness.viewModel.playLocalTrack(LocalAudioTrack(1, "Lost Song", "Nobody", "None", 0, missing))
        harness.idle(4000, 100)
        assertEquals(missing, harness.service!!.get().sessions.single().player.currentMediaItem?.localConfiguration?.uri)
    }

    @Test
    fun shutdownStopsPlaybackTheServiceAndTheActivity() {
        playRockFm()
        harness.click("Shutdown / Quit Application")
        harness.assertShows("Shutdown PirateRadio")
        shadowOf(harness.app).clearStartedServices()
        harness.click("Shutdown")
        val intent = shadowOf(harness.app).nextStartedService
        assertEquals(RadioPlaybackService.ACTION_STOP_SERVICE, intent.action)
        assertTrue(harness.activity!!.get().isFinishing)
        assertFalse(harness.viewModel.playbackInfo.value.isPlaying || harness.shows("Shutdown PirateRadio"))
        harness.service!!.withIntent(intent).startCommand(0, 1)
        assertTrue(shadowOf(harness.service!!.get()).isStoppedBySelf)
    }
}
