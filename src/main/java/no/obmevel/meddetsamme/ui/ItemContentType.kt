package no.obmevel.meddetsamme.ui

/**
 * Turns a per-item content type function into an index lookup over items.
 */
/** Maps a lazy list index to the content type of the item at that index. */
internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be within items; rows with equal results can reuse compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
