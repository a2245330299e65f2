/*
 * Decodes a login-state payload; every field has a default, so missing JSON keys yield a
 * logged-out, zeroed, empty value.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nested objects stay null when their keys are absent.
 */
@Serializable
data class NavData(
    val isLogin: Boolean = false,
    val mid: Long = 0L,
    val uname: String = "",
    val face: String = "",
    /** B 币余额 */
    @SerialName("money") val coin: Double = 0.0,
    @SerialName("level_info") val levelInfo: NavLevelInfo? = null,
    /** 大会员信息 */
    val vip: NavVip? = null,
    /** 大会员状态 */
    val vipStatus: Int = 0,
    /** WBI 签名所需的 Key */
    @SerialName("wbi_img") val wbiImg: NavWbiImg? = null,
)
