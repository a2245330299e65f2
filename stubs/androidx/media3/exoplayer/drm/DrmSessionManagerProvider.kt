/* Stand-in for Media3's DrmSessionManagerProvider (media3-exoplayer): no DRM here, only the type. */
package androidx.media3.exoplayer.drm

interface DrmSessionManagerProvider
