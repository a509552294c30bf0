/*
 * Tests the Local MP3 tab against the Rows provider, registered under the "media" authority and
 * the DOCS one to play both the media store and a documents provider. setUp grants
 * READ_MEDIA_AUDIO, binds the playback service, launches the activity and opens the tab, so every
 * test starts on the local list. The tests check what the media store query yields and that
 * tapping a track loads the whole list into the service's player at that index. They also check
 * that the mini player's Next, Previous and seek bar drive that player, and which files a picked
 * folder tree yields.
 */
package cysara.pirateradio

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document.MIME_TYPE_DIR
import android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import cysara.pirateradio.data.model.LocalAudioTrack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class LocalAudioTest {
    private val harness = AppHarness()

    @Before
    fun setUp() {
        // Both authorities point at the same Rows class; its query tells them apart by authority.
        Robolectric.setupContentProvider(Rows::class.java, "media")
        Robolectric.setupContentProvider(Rows::class.java, Rows.DOCS)
        shadowOf(harness.app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        harness.bindService()
        harness.launch()
        harness.click("Local MP3")
    }

    @After
    fun tearDown() = harness.close()

    @Test
    fun localTabListsTheMusicOfTheMediaStoreAndTappingATrackPlaysTheListFromIt() {
        // Row 9 has no artist or album, so its expected track carries "Unknown Artist" and
        // "Unknown Album"; row 8 is not music and is left out.
        val expected = listOf(
            LocalAudioTrack(7, "Anchor Song", "The Crew", "Sea", 185_000, ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, 7), 4000, "anchor.mp3"),
            LocalAudioTrack(9, "Bilge Blues", "Unknown Artist", "Unknown Album", 61_000, ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, 9), 2000, "bilge.mp3"),
            LocalAudioTrack(10, "Cutlass Reel", "The Crew", "Sea", 30_000, ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, 10), 3000, "cutlass.mp3")
        )
        // The count label is the sign that the media query has finished.
        harness.waitFor(what = "3 tracks") { harness.shows("3 tracks") }
        assertEquals(expected, harness.viewModel.localTracks.value)
        val texts = harness.screenTexts()
        // Ringtone Ping, the row with is_music 0, must be missing from the screen.
        assertEquals(listOf(true, true, false), listOf("Anchor Song", "Bilge Blues", "Ringtone Ping").map { texts.contains(it) })

        harness.click("Bilge Blues")
        // The player of the single session of the bound service, which the app's controller
        // reached through the harness binding.
        val player = harness.service!!.get().sessions.single().player
        // Tapping the second track must queue all three tracks and start at index 1, the tapped
        // one.
        harness.waitFor(what = "playlist in the player") { player.mediaItemCount == 3 }
        assertEquals(expected[1].contentUri.toString(), harness.viewModel.playbackInfo.value.streamUrlOrUri)
        assertEquals(1, player.currentMediaItemIndex)
        // Every queued item must be the content URI of its track, in list order.
        assertEquals(expected.map { it.contentUri }, (0..2).map { player.getMediaItemAt(it).localConfiguration?.uri })
        harness.waitFor(what = "mini player") { miniPlayerShows("Bilge Blues", "Unknown Artist") }
    }

    /** The mini player shows the title over the artist (the row shows the artist with the duration). */
    private fun miniPlayerShows(title: String, artist: String) = (title to artist) in harness.screenTexts().zipWithNext()

    @Test
    fun nextPreviousAndTheSeekBarOfTheMiniPlayerMoveThroughTheLocalPlaylist() {
        harness.waitFor(what = "3 tracks") { harness.shows("3 tracks") }
        harness.click("Anchor Song")
        val player = harness.service!!.get().sessions.single().player
        // A lambda, so the seek bar node is looked up afresh on each call; it is the first node
        // with a SetProgress action.
        val seekBar = { harness.nodes().firstOrNull { it.config.getOrNull(SemanticsActions.SetProgress) != null } }
        harness.waitFor(what = "the first track playing") { player.isPlaying && seekBar() != null }
        harness.click("Next")
        harness.waitFor(what = "the second track") { player.currentMediaItemIndex == 1 && miniPlayerShows("Bilge Blues", "Unknown Artist") }
        harness.click("Previous")
        harness.waitFor(what = "the first track again") {
            player.currentMediaItemIndex == 0 && miniPlayerShows("Anchor Song", "The Crew") && seekBar() != null
        }
        // Progress 0.5 must seek to half the duration: the file is 4600 frames of about 26 ms,
        // about 120 s, so the position must land within 1000 ms of about 60 s.
        seekBar()!!.config[SemanticsActions.SetProgress].action!!.invoke(0.5f)
        harness.waitFor(what = "the middle of the track") { abs(player.currentPosition - player.duration / 2) < 1000 }
    }

    @Test
    fun pickFolderListsTheMp3sOfTheTreeAndItsSubfolder() {
        // A tree URI for document primary:Music under the DOCS authority, as a folder picker would
        // return.
        val tree = DocumentsContract.buildTreeDocumentUri(Rows.DOCS, "primary:Music")
        harness.click("Pick Folder")
        val activity = harness.activity!!.get()
        // Pulls started activities until the tree picker's request; if none was started the
        // sequence ends and first throws.
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE }
        // Answers the picker with the tree URI as the result data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        harness.waitFor(what = "Bilge") { harness.shows("Bilge") }

        // Expected track for a picked file: id is the hash of its document URI, title the name
        // without extension, album the folder's name, duration 0. Deck/Bilge.MP3, whose _size is
        // null, gives title Bilge, album Deck and size 0.
        fun track(id: String, album: String, size: Long) = DocumentsContract.buildDocumentUriUsingTree(tree, id).let {
            val name = id.substringAfterLast('/')
            LocalAudioTrack(it.hashCode().toLong(), name.substringBeforeLast('.'), "Unknown Artist", album, 0, it, size, name)
        }
        // Bilge.MP3 is expected despite its uppercase extension and octet-stream type, reached by
        // descending into Deck; notes.txt and song.m4a are expected to be left out. The list is
        // compared in this order.
        val expected = listOf(track("primary:Music/Deck/Bilge.MP3", "Deck", 0), track("primary:Music/Zephyr.mp3", "Music", 10))
        assertEquals(expected, harness.viewModel.localTracks.value)
        assertEquals(true, harness.shows("Zephyr"))
    }

    /** Stands in for the media store ("media") and a documents provider ([DOCS]): rows by authority, then by parent. */
    class Rows : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns a cursor with exactly the requested columns. Media rows are filtered only when
         * the selection, spaces removed, is is_music!=0; any other selection gets all four rows.
         * Document queries return the children listed under the URI's document id, or none.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                val rows = if (uri.authority == "media") {
                    MEDIA.filter { selection?.replace(" ", "") != "is_music!=0" || it["is_music"] != 0 }
                } else DOCS_ROWS[DocumentsContract.getDocumentId(uri)].orEmpty()
                // Columns follow the projection; a key missing from a row gives null, such as
                // duration for row 8.
                rows.forEach { row -> addRow(projection!!.map { row[it] }) }
            }
        /**
         * Every URI opens the same silent file, whatever the row.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(MP3, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            const val DOCS = "cysara.test.docs"
            /**
             * Rows 8 and 9 lack artist and album, and row 8 has is_music 0.
             */
            val MEDIA = listOf(
                mapOf("_id" to 7L, "title" to "Anchor Song", "artist" to "The Crew", "album" to "Sea", "duration" to 185_000L,
                    "_size" to 4000L, "_display_name" to "anchor.mp3", "is_music" to 1),
                mapOf("_id" to 8L, "title" to "Ringtone Ping", "_display_name" to "ping.ogg", "is_music" to 0),
                mapOf("_id" to 9L, "title" to "Bilge Blues", "duration" to 61_000L, "_size" to 2000L,
                    "_display_name" to "bilge.mp3", "is_music" to 1),
                mapOf("_id" to 10L, "title" to "Cutlass Reel", "artist" to "The Crew", "album" to "Sea", "duration" to 30_000L,
                    "_size" to 3000L, "_display_name" to "cutlass.mp3", "is_music" to 1)
            )
            /** The file behind every media row: two minutes of silence, longer than any wait of a test. */
            val MP3: File by lazy { File.createTempFile("track", ".mp3").apply { deleteOnExit(); writeBytes(AppHarness.silentMp3(4600)) } }
            /**
             * A document row whose display name is the last path segment of its id; size defaults
             * to 1, and the folder passes null.
             */
            private fun doc(id: String, mime: String, size: Long? = 1L) = mapOf("document_id" to id,
                "_display_name" to id.substringAfterLast('/'), "mime_type" to mime, "_size" to size)
            /**
             * Children keyed by parent document id: the tree root holds an MP3, a text file and
             * the Deck folder, and Deck holds Bilge.MP3 and an m4a.
             */
            val DOCS_ROWS = mapOf(
                "primary:Music" to listOf(doc("primary:Music/Zephyr.mp3", "audio/mpeg", 10L),
                    doc("primary:Music/notes.txt", "text/plain"), doc("primary:Music/Deck", MIME_TYPE_DIR, null)),
                "primary:Music/Deck" to listOf(doc("primary:Music/Deck/Bilge.MP3", "application/octet-stream", null),
                    doc("primary:Music/Deck/song.m4a", "audio/mp4"))
            )
        }
    }
}
