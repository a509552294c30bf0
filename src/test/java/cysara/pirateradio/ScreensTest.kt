package cysara.pirateradio

import androidx.media3.common.Player
import cysara.pirateradio.data.model.RadioStation
import cysara.pirateradio.data.repository.CuratedStations
import cysara.pirateradio.data.repository.FavoritesRepository
import cysara.pirateradio.ui.theme.AppTheme
import cysara.pirateradio.ui.theme.ThemePreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Radio, Favorites and Themes tabs, used through the screen as a person would. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val harness = AppHarness()

    @Before
    fun setUp() = harness.bindService()

    @After
    fun tearDown() = harness.close()

    @Test
    fun radioTabPinsUpToTheCapAndSearchesFromTheField() {
        val repo = FavoritesRepository(harness.app)
        (1..9).forEach { repo.toggleFavorite(RadioStation("s$it", "Station $it", "http://127.0.0.1/s$it")) }
        harness.startDirectory()
        harness.launch()

        harness.click("Pin Rock FM")
        harness.assertShows("Unpin Rock FM")
        harness.scrollTo(1)
        harness.click("Pin Magic FM")
        harness.assertShows("Maximum 10 favorites reached! Unpin one to add another.")
        harness.assertShows("Pin Magic FM")
        harness.click("Dismiss")
        assertFalse(harness.shows("Maximum 10 favorites reached! Unpin one to add another."))

        harness.scrollTo(0)
        harness.type("Search stations", "rock")
        harness.waitFor(what = "the search") { harness.shows("Harbour Rock 101") }
        assertEquals(3, harness.viewModel.uiState.value.stations.size)
    }

    @Test
    fun favoritesTabListsPinsUnpinsAndClearsTheHistory() {
        harness.launch()
        harness.click("Pin Rock FM")
        harness.viewModel.historyRepo.addTrack("Artist - Song", "Rock FM")
        harness.click("Favorites")
        harness.assertShows("1 / 10 pinned")
        harness.scrollTo(3)
        harness.assertShows("Artist - Song")

        harness.click("Clear History")
        harness.scrollTo(3)
        harness.assertShows("No tracks heard yet")
        harness.scrollTo(0)
        harness.click("Unpin Rock FM")
        harness.assertShows("No pinned stations yet")
        harness.click("Radio")
        harness.assertShows("Pin Rock FM")
    }

    @Test
    fun themesTabChoiceSticksAndTheSleepTimerStopsPlayback() {
        harness.launch()
        harness.streamGate.countDown()
        harness.viewModel.playStation(CuratedStations.STATIONS[0].copy(streamUrl = harness.startStream()))
        val player = harness.service!!.get().sessions.single().player
        harness.waitFor(what = "playing") { player.isPlaying }
        harness.click("Themes")
        harness.click("Retro")
        assertEquals(AppTheme.RETRO, harness.viewModel.currentTheme.value)
        assertEquals(AppTheme.RETRO, ThemePreferences(harness.app).themeFlow.value)

        harness.click("15 min")
        harness.idle(14 * 60_000L, 60_000L)
        harness.assertShows("Stops in 1 min")
        assertEquals(1, player.mediaItemCount)
        harness.idle(60_000L, 60_000L)
        harness.assertShows("Timer off")
        assertEquals("", harness.viewModel.playbackInfo.value.title)
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertEquals(0, player.mediaItemCount)
    }
}
