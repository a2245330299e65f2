/* Stand-in for Media3's DataSpec (media3-datasource): where a data source reads from. */
package androidx.media3.datasource

import android.net.Uri

class DataSpec(val uri: Uri) {
    fun buildUpon() = Builder(uri)

    class Builder internal constructor(private var uri: Uri) {
        fun setUri(uri: Uri) = apply { this.uri = uri }
        fun build() = DataSpec(uri)
    }
}
