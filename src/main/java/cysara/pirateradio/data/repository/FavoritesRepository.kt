/*
 * Keeps up to ten pinned stations as a JSON array in private SharedPreferences and publishes them
 * through a StateFlow. The constructor reads the stored array once. toggleFavorite and
 * removeFavorite build a new list from the current flow value and hand it to saveFavorites, which
 * writes the JSON and then replaces the flow value. Because of this the stored array and the flow
 * change together.
 */
package cysara.pirateradio.data.repository

import android.content.Context
import android.content.SharedPreferences

import cysara.pirateradio.data.model.RadioStation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

class FavoritesRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val _favoriteStations = MutableStateFlow<List<RadioStation>>(emptyList())
    val favoriteStations: StateFlow<List<RadioStation>> = _favoriteStations.asStateFlow()

    companion object {
        private const val PREFS_NAME = "pirate_radio_favorites_prefs"
        private const val KEY_FAVORITES = "pinned_favorites_json"
        // The limit is checked only when toggleFavorite adds a station. A stored array that
        // already holds more entries is loaded in full and never trimmed.
        const val MAX_FAVORITES = 10
    }

    init {
        loadFavorites()
    }

    private fun loadFavorites() {
        // A missing key falls back to "[]", so a first launch yields an empty list rather than an
        // error.
        val jsonStr = prefs.getString(KEY_FAVORITES, "[]") ?: "[]"
        val list = mutableListOf<RadioStation>()
        // The list is filled in place, so a bad element keeps everything parsed before it. If
        // index 3 is not an object, entries 0–2 survive and the rest are dropped.
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // optString returns "" for absent fields. A missing bitrate becomes 128 and a
                // missing codec becomes "MP3".
                list.add(
                    RadioStation(
                        id = obj.optString("id"),
                        name = obj.optString("name"),
                        streamUrl = obj.optString("streamUrl"),
                        favicon = obj.optString("favicon"),
                        country = obj.optString("country"),
                        countryCode = obj.optString("countryCode"),
                        language = obj.optString("language"),
                        tags = obj.optString("tags"),
                        bitrate = obj.optInt("bitrate", 128),
                        codec = obj.optString("codec", "MP3"),
                        isPinnedFavorite = true
                    )
                )
            }
        } catch (e: Exception) {
            // Ignore error on load
        }
        // isPinnedFavorite is never written to JSON; every loaded entry gets true from the constructor
        // call above.
        _favoriteStations.value = list
    }

    private fun saveFavorites(list: List<RadioStation>) {
        val arr = JSONArray()
        list.forEach { station ->
            val obj = JSONObject().apply {
                put("id", station.id)
                put("name", station.name)
                put("streamUrl", station.streamUrl)
                put("favicon", station.favicon)
                put("country", station.country)
                put("countryCode", station.countryCode)
                put("language", station.language)
                put("tags", station.tags)
                put("bitrate", station.bitrate)
                put("codec", station.codec)
            }
            arr.put(obj)
        }
        // apply() commits the write in the background. The flow is updated immediately afterwards,
        // without waiting for the write to finish.
        prefs.edit().putString(KEY_FAVORITES, arr.toString()).apply()
        _favoriteStations.value = list
    }

    fun isFavorite(stationId: String): Boolean {
        return _favoriteStations.value.any { it.id == stationId }
    }

    /**
     * Returns false only when adding to a list that already holds 10 stations, and the list is
     * left unchanged. Removing a station works even at the limit and returns true.
     */
    fun toggleFavorite(station: RadioStation): Boolean {
        val currentList = _favoriteStations.value.toMutableList()
        val existingIndex = currentList.indexOfFirst { it.id == station.id }
        if (existingIndex >= 0) {
            currentList.removeAt(existingIndex)
            saveFavorites(currentList)
            return true // successfully removed
        } else {
            if (currentList.size >= MAX_FAVORITES) {
                return false // favorites full
            }
            currentList.add(station.copy(isPinnedFavorite = true))
            saveFavorites(currentList)
            return true // successfully added
        }
    }

    fun removeFavorite(stationId: String) {
        // Saves even when the id is absent, which rewrites the same list.
        val currentList = _favoriteStations.value.filter { it.id != stationId }
        saveFavorites(currentList)
    }
}
