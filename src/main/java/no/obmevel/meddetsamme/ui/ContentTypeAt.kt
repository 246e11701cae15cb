/*
 * Turns a per-item content type function into a lookup by list index.
 */
package no.obmevel.meddetsamme.ui

class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
