/*
 * Records recently played track titles, newest first, capped at 30, as JSON in SharedPreferences
 * mirrored by a StateFlow. The stored list loads once at construction. addTrack filters out
 * placeholder titles and an immediate repeat, inserts at the front, trims, and then updates the
 * flow before writing. clearHistory empties both the flow and the stored key.
 */
package cysara.pirateradio.data.repository

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

class HistoryRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val _history = MutableStateFlow<List<TrackHistoryItem>>(emptyList())
    val history: StateFlow<List<TrackHistoryItem>> = _history.asStateFlow()

    companion object {
        private const val PREFS_NAME = "pirate_radio_history_prefs"
        private const val KEY_HISTORY = "recent_tracks_history"
        private const val MAX_HISTORY = 30
    }

    init {
        loadHistory()
    }

    private fun loadHistory() {
        val jsonStr = prefs.getString(KEY_HISTORY, "[]") ?: "[]"
        val list = mutableListOf<TrackHistoryItem>()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    TrackHistoryItem(
                        title = obj.optString("title"),
                        stationName = obj.optString("stationName"),
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                    )
                )
            }
        } catch (e: Exception) {
            // Ignore error on load
        }
        _history.value = list
    }

    fun addTrack(title: String, stationName: String) {
        // Skips blank titles and the placeholder "Live Audio Stream" in any letter case.
        if (title.isBlank() || title.equals("Live Audio Stream", ignoreCase = true)) return
        
        val currentList = _history.value.toMutableList()
        
        // Prevent adding the exact same song repeatedly in a row
        if (currentList.isNotEmpty() && currentList.first().title.equals(title, ignoreCase = true)) {
            // Only the newest entry is compared, and the station name is ignored. Playing A, B, A
            // records A twice.
            return
        }

        currentList.add(0, TrackHistoryItem(title, stationName))
        
        // Keep only the latest items
        val trimmed = if (currentList.size > MAX_HISTORY) {
            // take keeps the front of the list, which holds the newest items. At 31 entries, the
            // oldest one drops.
            currentList.take(MAX_HISTORY)
        } else {
            currentList
        }

        _history.value = trimmed
        saveHistory(trimmed)
    }

    fun clearHistory() {
        _history.value = emptyList()
        // Removing the key makes the next load fall back to "[]".
        prefs.edit().remove(KEY_HISTORY).apply()
    }

    private fun saveHistory(list: List<TrackHistoryItem>) {
        val arr = JSONArray()
        list.forEach { item ->
            val obj = JSONObject().apply {
                put("title", item.title)
                put("stationName", item.stationName)
                put("timestamp", item.timestamp)
            }
            arr.put(obj)
        }
        prefs.edit().putString(KEY_HISTORY, arr.toString()).apply()
    }
}
