/*
 * A stateless default content-type function that maps every item to null, whatever its type.
 */
package dev.taltebex.ui.library

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
