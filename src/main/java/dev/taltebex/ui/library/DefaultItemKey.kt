/*
 * A singleton function that ignores its argument and always returns null.
 */
package dev.taltebex.ui.library

private object DefaultItemKey : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
