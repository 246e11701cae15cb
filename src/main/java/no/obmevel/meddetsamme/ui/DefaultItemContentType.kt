package no.obmevel.meddetsamme.ui

// Default content type for list items: every item has none.
private object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
