/*
 * Queries an online station directory over HTTP and maps its JSON array into RadioStation objects;
 * curated stations come from a static list with no request. searchStations builds the query
 * string, runs a blocking GET on the IO dispatcher and hands the body to parseStations. Every
 * failure except coroutine cancellation is logged and yields an empty list, so callers cannot tell
 * an error from no matches.
 */
package cysara.pirateradio.data.repository

import android.util.Log

import cysara.pirateradio.data.model.RadioStation

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

class RadioBrowserRepository {

    companion object {
        private const val TAG = "RadioBrowserRepository"
        /**
         * Setting a JVM system property under this key replaces DEFAULT_DIRECTORY_URL as the base
         * of every search request.
         */
        const val DIRECTORY_URL_PROPERTY = "pirateradio.directory.url"
        const val DEFAULT_DIRECTORY_URL = "https://all.api.radio-browser.info"
        private const val TIMEOUT_MS = 10_000
    }

    fun getCuratedStations(): List<RadioStation> = CuratedStations.STATIONS

    suspend fun searchStations(
        query: String,
        country: String,
        genre: String,
        minBitrate: Int,
        maxBitrate: Int
    ): List<RadioStation> = withContext(Dispatchers.IO) {
        try {
            // A trailing slash is trimmed so appending "/json/..." never yields a double slash.
            val base = System.getProperty(DIRECTORY_URL_PROPERTY, DEFAULT_DIRECTORY_URL).trimEnd('/')
            // Empty text filters are left out, while the bitrate bounds, hidebroken and limit are
            // always sent. E.g. query "jazz fm" with empty country and genre and bitrates 0 and
            // 320 gives "name=jazz+fm&bitrateMin=0&bitrateMax=320&hidebroken=true&limit=100".
            val params = listOf(
                "name" to query,
                "country" to country,
                "tag" to genre,
                "bitrateMin" to minBitrate.toString(),
                "bitrateMax" to maxBitrate.toString(),
                "hidebroken" to "true",
                "limit" to "100"
            ).filter { it.second.isNotEmpty() }
                .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
            val conn = URL("$base/json/stations/search?$params").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "GET"
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.setRequestProperty("User-Agent", "PirateRadio/1.0")
                conn.setRequestProperty("Accept", "application/json")
                val code = conn.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "Directory search failed: HTTP $code")
                    // The finally block still disconnects on this early return.
                    return@withContext emptyList()
                }
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                parseStations(body)
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of returning an empty list.
            if (e is CancellationException) throw e
            Log.e(TAG, "Directory search failed", e)
            emptyList()
        }
    }

    /**
     * A body that is not a JSON array, or an element that is not an object, throws here, and
     * searchStations turns that into an empty result. Missing string fields become empty text and
     * a missing bitrate becomes 0.
     */
    private fun parseStations(body: String): List<RadioStation> {
        val arr = JSONArray(body)
        val list = mutableListOf<RadioStation>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            val resolved = obj.optString("url_resolved")
            // Prefers url_resolved and falls back to url. Stations with both blank are skipped, so
            // the result can be shorter than the array.
            val streamUrl = if (resolved.isNotBlank()) resolved else obj.optString("url")
            if (streamUrl.isBlank()) continue
            list.add(
                RadioStation(
                    id = obj.optString("stationuuid"),
                    name = obj.optString("name").trim(),
                    streamUrl = streamUrl,
                    favicon = obj.optString("favicon"),
                    country = obj.optString("country"),
                    countryCode = obj.optString("countrycode"),
                    language = obj.optString("language"),
                    tags = obj.optString("tags"),
                    bitrate = obj.optInt("bitrate", 0),
                    codec = obj.optString("codec")
                )
            )
        }
        return list
    }
}
