package dev.taltebex.data

private fun String?.fixProtocol(): String? {
    if (this.isNullOrBlank()) return null
    return when {
        startsWith("//") -> "https:$this"
        startsWith("http://") -> replaceFirst("http://", "https://")
        else -> this
    }
}
