package cysara.pirateradio

import cysara.pirateradio.data.repository.RadioBrowserRepository
import cysara.pirateradio.viewmodel.BitrateFilter
import cysara.pirateradio.viewmodel.RadioViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

/** The directory search through the view model against the stand-in of stubs/, and with the stand-in gone. */
@RunWith(RobolectricTestRunner::class)
class DirectorySearchTest {
    private val harness = AppHarness()

    @After
    fun tearDown() = harness.close()

    /**
     * Idles 400 ms of looper time first so a debounced search has started before waiting for
     * isLoading to drop; waiting at once could return the list from before the search.
     */
    private fun searchedNames(viewModel: RadioViewModel): List<String> {
        harness.idle(400)
        harness.waitFor(what = "the search") { !viewModel.uiState.value.isLoading }
        return viewModel.uiState.value.stations.map { it.name }
    }

    @Test
    fun filtersCombineIntoOneDebouncedSearch() {
        harness.startDirectory()
        harness.bindService()
        val viewModel = RadioViewModel(harness.app)
        viewModel.onSearchQueryChanged("o")
        viewModel.onGenreSelected("rock")
        viewModel.onCountrySelected("Germany")
        viewModel.onBitrateSelected(BitrateFilter.HIGH)
        // Checked before any idling: the four changes have not yet replaced the starting 16
        // stations.
        assertEquals(16, viewModel.uiState.value.stations.size)
        assertEquals(listOf("Nordwind Rock Radio"), searchedNames(viewModel))

        viewModel.onBitrateSelected(BitrateFilter.ALL)
        viewModel.onCountrySelected("Germany")
        // Sorted because only the set of names is checked, not their order.
        assertEquals(listOf("Harbour Rock 101", "Nordwind Rock Radio", "Route 66 Rock"), searchedNames(viewModel).sorted())

        viewModel.onGenreSelected("rock")
        viewModel.onSearchQueryChanged("flamenco")
        assertEquals(listOf("Flamenco Viva"), searchedNames(viewModel))
        // The stream URL is checked too, so that more than the name is shown to come from the
        // directory's answer.
        assertEquals("http://flamencoviva.example/listen.mp3", viewModel.uiState.value.stations.single().streamUrl)
    }

    @Test
    fun aSearchWithTheDirectoryDownEndsEmptyWithoutACrash() {
        // Binding port 0 and closing it at once yields a local port with nothing listening, so the
        // connection is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty(RadioBrowserRepository.DIRECTORY_URL_PROPERTY, "http://127.0.0.1:$closedPort")
        harness.bindService()
        val viewModel = RadioViewModel(harness.app)
        viewModel.onSearchQueryChanged("rock")
        assertEquals(emptyList<String>(), searchedNames(viewModel))
    }
}
