package no.obmevel.meddetsamme.ui

/**
 * Turns a per-item content type function into an index lookup over items.
 */
class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
