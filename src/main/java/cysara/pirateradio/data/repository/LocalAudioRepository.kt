/*
 * Builds LocalAudioTrack lists from two sources: the device media index, queried through
 * MediaStore for music entries, and a user-picked document tree, walked recursively for MP3 files.
 * Both suspend functions switch to the IO dispatcher, so they may be called from the main thread.
 * Permission and bad-uri failures are logged and end in an empty or partial list rather than an
 * exception.
 */
package cysara.pirateradio.data.repository

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import cysara.pirateradio.data.model.LocalAudioTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalAudioRepository(private val context: Context) {

    companion object {
        private const val TAG = "LocalAudioRepository"
    }

    /**
     * A null title falls back to the display name, a missing artist or album gets placeholder
     * text, and a null cursor gives an empty list. On a SecurityException, whatever was already
     * collected is returned.
     */
    suspend fun queryDeviceAudioFiles(): List<LocalAudioTrack> = withContext(Dispatchers.IO) {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DISPLAY_NAME
        )
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0"
        val sortOrder = "${MediaStore.Audio.Media.TITLE} ASC"
        val tracks = mutableListOf<LocalAudioTrack>()
        try {
            context.contentResolver.query(collection, projection, selection, null, sortOrder)?.use { cursor ->
                // Indices follow the projection order.
                val col = projection.map { cursor.getColumnIndexOrThrow(it) }
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(col[0])
                    val displayName = cursor.getString(col[6]) ?: ""
                    tracks.add(
                        LocalAudioTrack(
                            id = id,
                            title = cursor.getString(col[1]) ?: displayName,
                            artist = cursor.getString(col[2]) ?: "Unknown Artist",
                            album = cursor.getString(col[3]) ?: "Unknown Album",
                            durationMs = cursor.getLong(col[4]),
                            contentUri = ContentUris.withAppendedId(collection, id),
                            sizeBytes = cursor.getLong(col[5]),
                            displayName = displayName
                        )
                    )
                }
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "No permission to read device audio", e)
        }
        tracks
    }

    suspend fun scanFolderFromTreeUri(uri: Uri): List<LocalAudioTrack> = withContext(Dispatchers.IO) {
        val tracks = mutableListOf<LocalAudioTrack>()
        try {
            // A SecurityException or IllegalArgumentException raised here or anywhere in the
            // recursive scan discards every track already found. Other exceptions reach the
            // caller.
            val rootId = DocumentsContract.getTreeDocumentId(uri)
            // Tree document ids usually look like "primary:Music/Rock"; the last path part names the folder.
            val rootName = rootId.substringAfterLast(':').substringAfterLast('/')
            // Files directly in the picked folder take its name as their album. An id such as
            // "primary:" leaves a blank name, so those files get "Unknown Album".
            scanDirectory(uri, rootId, rootName.ifBlank { "Unknown Album" }, tracks)
        } catch (e: SecurityException) {
            Log.w(TAG, "No access to folder $uri", e)
            return@withContext emptyList()
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Invalid folder uri $uri", e)
            return@withContext emptyList()
        }
        // Lowercasing makes the order case-insensitive, so "abba" sorts before "Zebra".
        tracks.sortedBy { it.title.lowercase() }
    }

    /**
     * Depth-first walk of one directory that appends matches to out. Each subdirectory recurses
     * with its own display name as the album, so a file is labelled with the folder that directly
     * holds it. Rows without a document id are skipped.
     */
    private fun scanDirectory(treeUri: Uri, docId: String, folderName: String, out: MutableList<LocalAudioTrack>) {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE
        )
        context.contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
            val (idCol, nameCol, mimeCol, sizeCol) = projection.map { cursor.getColumnIndexOrThrow(it) }
            while (cursor.moveToNext()) {
                val childId = cursor.getString(idCol) ?: continue
                val name = cursor.getString(nameCol) ?: ""
                val mime = cursor.getString(mimeCol) ?: ""
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                    scanDirectory(treeUri, childId, name.ifBlank { "Unknown Album" }, out)
                } else if (name.endsWith(".mp3", ignoreCase = true) || mime == "audio/mpeg") {
                    // The track id is this uri's hash, and duration stays 0 because no metadata is
                    // read. The title drops only the last extension, e.g. "song.live.mp3" becomes
                    // "song.live".
                    val documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childId)
                    out.add(
                        LocalAudioTrack(
                            id = documentUri.hashCode().toLong(),
                            title = name.substringBeforeLast('.'),
                            artist = "Unknown Artist",
                            album = folderName,
                            durationMs = 0L,
                            contentUri = documentUri,
                            sizeBytes = if (cursor.isNull(sizeCol)) 0L else cursor.getLong(sizeCol),
                            displayName = name
                        )
                    )
                }
            }
        }
    }
}
