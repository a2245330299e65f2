package dev.taltebex.domain

/** 分页结果：当前页数据 + 是否还有下一页。 */
data class PagedResult<T>(
    val items: List<T>,
    val page: Int,
    val hasMore: Boolean,
)
