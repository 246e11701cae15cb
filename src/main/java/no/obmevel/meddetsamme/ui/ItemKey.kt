package no.obmevel.meddetsamme.ui

/**
 * Turns a per-item key function into an index lookup over items.
 */
/** Maps a lazy list index to the key of the item at that index. */
internal class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must be within items; key must give each item a distinct value.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
