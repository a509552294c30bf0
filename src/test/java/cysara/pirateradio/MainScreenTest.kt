package cysara.pirateradio

import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.close()

    @Test
    fun startShowsTheMainScreenWithTheCuratedStations() {
        harness.bindService()
        harness.launch()
        val channel = harness.app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(PirateRadioApp.PLAYBACK_CHANNEL_ID)
        assertNotNull(channel)
        val texts = harness.screenTexts()
        for (label in listOf("PirateRadio", "by jdoe", "Radio", "Favorites", "Local MP3", "Themes", "Rock FM", "Pin Rock FM", "Play Rock FM")) {
            assertTrue("$label in $texts", texts.contains(label))
        }
        assertEquals(16, harness.viewModel.uiState.value.stations.size)
    }
}
