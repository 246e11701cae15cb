package no.obmevel.meddetsamme.ui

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
