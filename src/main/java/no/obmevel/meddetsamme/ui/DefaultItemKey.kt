package no.obmevel.meddetsamme.ui

// Default key for list items: every item has none.
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets its own key.
     */
    override fun invoke(item: Any?): Any? = null
}
