/*
 * WBI request signing: the mixin key is taken from the nav image keys through the fixed
 * reordering table, then each request gets wts and w_rid = md5(sorted query + mixin key).
 */
package dev.taltebex.data.remote

import java.net.URLEncoder
import java.security.MessageDigest

object WbiSign {
    private val mixinKeyEncTab = intArrayOf(
        46, 47, 18, 2, 53, 8, 23, 32, 15, 50, 10, 31, 58, 3, 45, 35, 27, 43, 5, 49,
        33, 9, 42, 19, 29, 28, 14, 39, 12, 38, 41, 13, 37, 48, 7, 16, 24, 55, 40,
        61, 26, 17, 0, 1, 60, 51, 30, 4, 22, 25, 54, 21, 56, 59, 6, 63, 57, 62, 11,
        36, 20, 34, 44, 52,
    )

    /** img_key + sub_key 按表重排后取前 32 位。 */
    fun getMixinKey(imgKey: String, subKey: String): String {
        val raw = imgKey + subKey
        return mixinKeyEncTab.filter { it < raw.length }.map { raw[it] }.joinToString("").take(32)
    }

    /** 加 wts，按键排序、去掉值中的 !'()*，再算 w_rid；返回要发送的全部参数。 */
    fun encWbi(params: Map<String, String>, mixinKey: String, wts: Long = System.currentTimeMillis() / 1000): Map<String, String> {
        val sorted = (params + ("wts" to wts.toString())).toSortedMap()
            .mapValues { (_, v) -> v.filterNot { it in "!'()*" } }
        val query = sorted.entries.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
        val md5 = MessageDigest.getInstance("MD5").digest((query + mixinKey).toByteArray())
        return sorted + ("w_rid" to md5.joinToString("") { "%02x".format(it) })
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
