// Stand-in for Coil 3's DiskCache: a folder of fetched images, trimmed oldest-first to its size.
package coil3.disk

import okio.Path

class DiskCache private constructor(val directory: Path, private val maxSize: Long) {
    /** Deletes the least recently used files until the folder fits in its size. */
    @Synchronized
    internal fun trim() {
        val files = directory.toFile().listFiles().orEmpty().sortedBy { it.lastModified() }
        var size = files.sumOf { it.length() }
        for (f in files) if (size > maxSize) { size -= f.length(); f.delete() }
    }

    class Builder {
        private var directory: Path? = null
        private var percent = 0.02

        fun directory(directory: Path) = apply { this.directory = directory }

        fun maxSizePercent(percent: Double) = apply { this.percent = percent }

        fun build(): DiskCache {
            val dir = directory!!
            dir.toFile().mkdirs()
            return DiskCache(dir, (dir.toFile().totalSpace * percent).toLong())
        }
    }
}
