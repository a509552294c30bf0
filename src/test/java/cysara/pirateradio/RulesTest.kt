package cysara.pirateradio

import cysara.pirateradio.data.model.RadioStation
import cysara.pirateradio.data.repository.FavoritesRepository
import cysara.pirateradio.data.repository.HistoryRepository
import cysara.pirateradio.ui.theme.AppTheme
import cysara.pirateradio.ui.theme.ThemePreferences
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that favorites, history and themes rest on, each checked again after a restart (a new instance). */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun favoritesStopAtTenRemovalAlwaysWorksAndPinsSurviveARestart() {
        val repo = FavoritesRepository(app)
        val stations = (1..11).map { RadioStation("s$it", "Station $it", "http://127.0.0.1/s$it", bitrate = 64 + it) }
        stations.take(10).forEach { assertTrue(repo.toggleFavorite(it)) }
        assertFalse(repo.toggleFavorite(stations[10]))
        assertEquals(10, repo.favoriteStations.value.size)
        assertTrue(repo.toggleFavorite(stations[0]))
        assertFalse(repo.isFavorite("s1"))

        val restarted = FavoritesRepository(app).favoriteStations.value
        assertEquals(stations.subList(1, 10).map { it.copy(isPinnedFavorite = true) }, restarted)
    }

    @Test
    fun historySkipsBlanksLiveAudioStreamAndRepeatsAndKeepsTheNewestThirty() {
        val repo = HistoryRepository(app)
        repo.addTrack("  ", "Rock FM")
        repo.addTrack("live audio stream", "Rock FM")
        repo.addTrack("A - One", "Rock FM")
        repo.addTrack("a - one", "Rock FM")
        assertEquals(listOf("A - One"), repo.history.value.map { it.title })

        (1..31).forEach { repo.addTrack("Track $it", "Kiss FM") }
        val restarted = HistoryRepository(app).history.value
        assertEquals(30, restarted.size)
        assertEquals("Track 31", restarted.first().title)
        assertEquals("Kiss FM", restarted.first().stationName)
        assertEquals("Track 2", restarted.last().title)

        repo.clearHistory()
        assertTrue(HistoryRepository(app).history.value.isEmpty())
    }

    @Test
    fun aChosenThemeSurvivesARestartAndAnUnknownNameFallsBackToModern() {
        assertEquals(AppTheme.MODERN, ThemePreferences(app).themeFlow.value)
        ThemePreferences(app).setTheme(AppTheme.RETRO)
        assertEquals(AppTheme.RETRO, ThemePreferences(app).themeFlow.value)

        app.getSharedPreferences("pirate_radio_theme_prefs", Context.MODE_PRIVATE).edit()
            .putString("selected_theme", "NEON").commit()
        assertEquals(AppTheme.MODERN, ThemePreferences(app).themeFlow.value)
    }
}
