/*
 * A stateless singleton supplier that always returns null.
 */
package dev.taltebex.ui.player

private object NullSurfaceSupplier : () -> Any? {
    override fun invoke(): Any? = null
}
