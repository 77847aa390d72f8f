/* Stand-in for androidx.media3 (not served by the registries here): only what LiveActivity uses. */
package androidx.media3.exoplayer.hls;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;

public final class HlsMediaSource {
    public final MediaItem item;
    public final DefaultHttpDataSource.Factory data;

    private HlsMediaSource(MediaItem item, DefaultHttpDataSource.Factory data) { this.item = item; this.data = data; }

    public static final class Factory {
        private final DefaultHttpDataSource.Factory data;

        public Factory(DefaultHttpDataSource.Factory data) { this.data = data; }

        /**
         * Ignores the flag, unlike media3, which stores it for chunkless preparation.
         */
        public Factory setAllowChunklessPreparation(boolean allow) { return this; }

        public HlsMediaSource createMediaSource(MediaItem item) { return new HlsMediaSource(item, data); }
    }
}
