package cysara.pirateradio

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The start command (see README): opens the app in Robolectric as a person would, with the directory stand-in
 * running, and prints what its first screen shows. Not a test: the test command does not run it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val harness = AppHarness()
        harness.startDirectory()
        harness.bindService()
        harness.launch()
        harness.waitFor(what = "the stations") { harness.viewModel.uiState.value.stations.isNotEmpty() }
        println("PirateRadio is running. The screen shows:")
        harness.scrolledTexts().filter { it.isNotBlank() }.forEach { println("  $it") }
        harness.close()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
