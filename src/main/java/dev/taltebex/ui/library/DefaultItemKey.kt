/*
 * A singleton function that ignores its argument and always returns null.
 */
package dev.taltebex.ui.library

/** items 未传 contentType 时使用的默认函数：对任意项返回 null。 */
object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
