/*
 * Negates its argument, so true yields false and false yields true.
 */
package dev.taltebex.ui.player

/** settleFromDrag 内对 Boolean 取反的挂起谓词 */
internal class InvertBoolean : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = !value
}
