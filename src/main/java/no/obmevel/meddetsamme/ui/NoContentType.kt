package no.obmevel.meddetsamme.ui

/** Content type used for every lazy list row: none. */
internal object NoContentType : (Any?) -> Nothing? {
    /**
     * Every item maps to null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
