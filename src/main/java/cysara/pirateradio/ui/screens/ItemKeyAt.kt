package cysara.pirateradio.ui.screens

import cysara.pirateradio.data.model.RadioStation

// LazyListScope.items(count, key=…) calls key(index); this resolves that
// index to the station before delegating.
class ItemKeyAt(
    private val key: (RadioStation) -> Any?,
    private val items: List<RadioStation>,
) : Function1<Int, Any?> {
    /**
     * The index must be below items.size, so the count passed to items must match this list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
