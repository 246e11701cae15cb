/*
 * Maps a list index to the content type of the item there.
 */
package no.obmevel.meddetsamme.ui

private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
