package no.obmevel.meddetsamme.ui

/**
 * Default content type: null for every item.
 */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Null for every item gives all items the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
