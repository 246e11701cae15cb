package no.obmevel.meddetsamme.ui

/**
 * Turns a per-item key function into an index lookup over items.
 */
class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
