/*
 * Implements the function type itself, so an instance fits any (Any?) -> Any? parameter.
 */
package dev.taltebex.ui.library

// Default per-item lambda that yields null for every item.
class NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
