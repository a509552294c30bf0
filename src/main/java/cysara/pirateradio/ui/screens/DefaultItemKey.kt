package cysara.pirateradio.ui.screens

// Default per-item function for the station list; it maps every item to null.
object DefaultItemKey : Function1<Any, Any?> {
    /**
     * Returning null leaves the lazy list to key each item by its position.
     */
    override fun invoke(station: Any): Any? = null
}
