/* Stand-in for Media3's LoadErrorHandlingPolicy (media3-exoplayer): only the type; the player's retries are fixed. */
package androidx.media3.exoplayer.upstream

interface LoadErrorHandlingPolicy
