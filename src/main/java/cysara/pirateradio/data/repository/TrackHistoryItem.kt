package cysara.pirateradio.data.repository

/**
 * One live "artist - title" heard on a station. A new entry is stamped with the current time; a
 * stored one keeps the time it was heard.
 */
data class TrackHistoryItem(
    val title: String,
    val stationName: String,
    val timestamp: Long = System.currentTimeMillis()
)
