/*
 * Key function that maps every item to null, whatever it receives.
 */
package dev.taltebex.ui.player

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
