/*
 * A stateless default content-type function that maps every item to null, whatever its type.
 */
package dev.taltebex.ui.library

/** items 未传 contentType 时使用的默认函数：对任意项返回 null。 */
object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
