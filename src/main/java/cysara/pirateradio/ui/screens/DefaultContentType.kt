package cysara.pirateradio.ui.screens

// Default per-item content type for the station list; it maps every item to null.
object DefaultContentType : Function1<Any, Any?> {
    /**
     * Returning null gives every station row the same content type.
     */
    override fun invoke(station: Any): Any? = null
}
