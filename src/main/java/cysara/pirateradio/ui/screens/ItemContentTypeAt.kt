package cysara.pirateradio.ui.screens

import cysara.pirateradio.data.model.RadioStation

// Resolves a list index to the station and returns its content type.
class ItemContentTypeAt(
    private val contentType: (RadioStation) -> Any?,
    private val items: List<RadioStation>,
) : Function1<Int, Any?> {
    /**
     * Uses the same index rule as ItemKeyAt. A count larger than items.size throws here.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
