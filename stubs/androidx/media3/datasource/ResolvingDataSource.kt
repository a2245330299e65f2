/* Stand-in for Media3's ResolvingDataSource (media3-datasource): rewrites the DataSpec, then reads upstream. */
package androidx.media3.datasource

class ResolvingDataSource private constructor(
    private val upstream: DataSource,
    private val resolver: Resolver,
) : DataSource by upstream {
    override fun open(dataSpec: DataSpec) = upstream.open(resolver.resolveDataSpec(dataSpec))

    /**
     * Has only resolveDataSpec; Media3's Resolver also has resolveReportedUri, which by default
     * returns the URI unchanged.
     */
    fun interface Resolver {
        fun resolveDataSpec(dataSpec: DataSpec): DataSpec
    }

    class Factory(private val upstreamFactory: DataSource.Factory, private val resolver: Resolver) : DataSource.Factory {
        override fun createDataSource(): DataSource = ResolvingDataSource(upstreamFactory.createDataSource(), resolver)
    }
}
