/*
 * Maps a list index to the key computed for that item.
 */
package no.obmevel.meddetsamme.ui

class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
