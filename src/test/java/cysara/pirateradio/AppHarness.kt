package cysara.pirateradio

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import org.robolectric.RuntimeEnvironment
import cysara.pirateradio.data.repository.RadioBrowserRepository
import cysara.pirateradio.service.RadioPlaybackService
import cysara.pirateradio.viewmodel.RadioViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * Does what Android and a person do around the app under Robolectric: starts the directory stand-in, binds the
 * playback service to the app's controller, launches the activity, lets time pass and reads or taps the screen
 * through Compose semantics. Shared by the tests and the start command.
 */
class AppHarness {
    val app: Application get() = RuntimeEnvironment.getApplication()
    var service: ServiceController<RadioPlaybackService>? = null
    var activity: ActivityController<MainActivity>? = null
    private var directory: Process? = null
    private var streamServer: ServerSocket? = null

    /** Holds back the answer of the test stream until it is opened, so a test can see the buffering first. */
    val streamGate = CountDownLatch(1)

    /** Starts stubs/DirectoryServer.java on a free port of 127.0.0.1 and points the app at it. */
    fun startDirectory() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/DirectoryServer.java").redirectErrorStream(true).start()
        val line = BufferedReader(InputStreamReader(process.inputStream)).readLine()
        val port = line.substringAfterLast(' ').trim()
        System.setProperty(RadioBrowserRepository.DIRECTORY_URL_PROPERTY, "http://127.0.0.1:$port")
        directory = process
    }

    /**
     * Serves an endless silent MP3 stream (MPEG-1 Layer III, 128 kbps, 44.1 kHz) from 127.0.0.1 with the ICY title
     * "Test Artist - Test Song", and gives its URL. Written by hand: com.sun.net.httpserver sends the header as
     * "Icy-metaint", and the player looks up "icy-metaint".
     */
    fun startStream(): String {
        val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
        streamServer = server
        thread(isDaemon = true) {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { stream(socket) }
            }
        }
        return "http://127.0.0.1:${server.localPort}/live.mp3"
    }

    private fun stream(socket: Socket) = socket.use {
        val request = it.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val icy = generateSequence { request.readLine()?.ifEmpty { null } }.toList().any { line -> line.equals("Icy-MetaData: 1", true) }
        val audio = silentMp3(96)
        val text = "StreamTitle='Test Artist - Test Song';".toByteArray()
        val meta = ByteArray(1 + (text.size + 15) / 16 * 16) { i -> if (i == 0) ((text.size + 15) / 16).toByte() else text.getOrElse(i - 1) { 0 } }
        val metaInt = 417 * 8
        try {
            streamGate.await()
            val out = it.getOutputStream()
            out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n${if (icy) "icy-metaint: $metaInt\r\n" else ""}\r\n".toByteArray())
            for (n in generateSequence(0) { n -> n + 1 }) {
                out.write(audio, n * metaInt % audio.size, metaInt)
                if (icy) out.write(meta)
            }
        } catch (e: IOException) {
        }
    }

    /** Android's part of a controller connection: the service created and its binder handed to bindService. */
    fun bindService() {
        val controller = Robolectric.buildService(RadioPlaybackService::class.java).create()
        val binder = controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app.packageName, RadioPlaybackService::class.java.name),
            ComponentName(app, RadioPlaybackService::class.java),
            binder
        )
        service = controller
    }

    fun launch(): MainActivity {
        // Lifecycle keeps its view model factory, and with it an earlier test's Application, in a static.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // Robolectric moves the clock on with each frame, so a spinner would make one idle() run for minutes; with
        // animations off it draws one frame and waits.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller
        idle(500)
        return controller.get()
    }

    val viewModel: RadioViewModel get() = ViewModelProvider(activity!!.get())[RadioViewModel::class.java]

    /** Lets [ms] of the main looper's clock pass in small steps, giving background threads real time too. */
    fun idle(ms: Long = 200, step: Long = 20) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            roots().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(2)
            left -= step
        }
    }

    /** Idles until [condition] holds, failing after [timeoutMs] of looper time, which here runs about as fast as real time. */
    fun waitFor(timeoutMs: Long = 15_000, what: String = "condition", condition: () -> Boolean) {
        var waited = 0L
        while (!condition()) {
            if (waited >= timeoutMs) throw AssertionError("timed out waiting for $what; screen: ${screenTexts()}")
            idle(10, 10)
            Thread.sleep(8)
            waited += 10
        }
    }

    /** The Compose roots of every window, dialogs included, topmost window last. */
    private fun roots(): List<RootForTest> =
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
            .filter { it.isAttachedToWindow }.flatMap { composeRoots(it) }

    /** Every semantics node on screen, laid out first: Compose lays out in its draw pass, which Robolectric skips. */
    fun nodes(): List<SemanticsNode> =
        roots().onEach { it.measureAndLayoutForTest() }.flatMap { flatten(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { flatten(it) }

    fun labels(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text))

    fun screenTexts(): List<String> = nodes().flatMap { labels(it) }

    /** The texts of the whole screen, its lazy list scrolled through from the first item to the last. */
    fun scrolledTexts(): List<String> {
        val texts = LinkedHashSet(screenTexts())
        val list = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null } ?: return texts.toList()
        for (index in 0 until list.config[SemanticsProperties.CollectionInfo].rowCount) {
            scrollTo(index)
            texts.addAll(screenTexts())
        }
        return texts.toList()
    }

    /** Scrolls the screen's lazy list to its item [index]. */
    fun scrollTo(index: Int) {
        nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            .config[SemanticsActions.ScrollToIndex].action!!.invoke(index)
        idle(100)
    }

    fun shows(label: String) = screenTexts().contains(label)

    fun assertShows(vararg labels: String) {
        val texts = screenTexts()
        labels.forEach { if (!texts.contains(it)) throw AssertionError("no \"$it\" on screen: $texts") }
    }

    /** Taps the last node showing [label], or its nearest clickable ancestor. */
    fun click(label: String) {
        action(label, SemanticsActions.OnClick).action!!.invoke()
        idle()
    }

    /** Types into the text field that shows [label]. */
    fun type(label: String, text: String) {
        action(label, SemanticsActions.SetText).action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** The [key] action of the last node showing [label], or of its nearest ancestor that has it. */
    private fun <T> action(label: String, key: SemanticsPropertyKey<T>): T {
        var node: SemanticsNode? = nodes().lastOrNull { labels(it).contains(label) }
            ?: throw AssertionError("no \"$label\" on screen: ${screenTexts()}")
        while (node != null && node.config.getOrNull(key) == null) node = node.parent
        return node?.config?.get(key) ?: throw AssertionError("\"$label\" has no ${key.name}")
    }

    companion object {
        /** [frames] silent MP3 frames (MPEG-1 Layer III, 128 kbps, 44.1 kHz), 26 ms each. */
        fun silentMp3(frames: Int): ByteArray {
            val header = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64)
            return ByteArray(417 * frames) { i -> header.getOrElse(i % 417) { 0 } }
        }
    }

    fun close() {
        activity?.pause()?.stop()?.destroy()
        service?.destroy()
        directory?.destroy()
        streamGate.countDown()
        streamServer?.close()
        System.clearProperty(RadioBrowserRepository.DIRECTORY_URL_PROPERTY)
    }
}
