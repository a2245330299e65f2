/*
 * Holds string helpers for cleaning API fields.
 */
package dev.taltebex.data

/**
 * Drops every angle-bracket tag, so "<em>Song</em> A" becomes "Song A".
 */
internal fun String.stripEmTags(): String = replace(Regex("<[^>]+>"), "")

internal fun String.fixProtocol(): String? = when { isBlank() -> null; startsWith("//") -> "https:$this"; startsWith("http://") -> replaceFirst("http://", "https://"); else -> this }

/** 把 "3:25"、"1:02:05" 这类时长文本转成秒；不是数字的段按 0 算。 */
internal fun parseDuration(text: String): Long =
    text.trim().split(':').fold(0L) { acc, part -> acc * 60 + (part.trim().toLongOrNull() ?: 0L) }
