package no.obmevel.meddetsamme.ui

// Default per-item key for the lazy list: always null.
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
