/* Stand-in for androidx.media3 (not served by the registries here): only what LiveActivity uses. */
package androidx.media3.common;

/**
 * Unlike media3, where the URI and MIME type sit in localConfiguration, this stub keeps them as
 * public fields of the item.
 */
public final class MediaItem {
    public final String uri, mimeType;
    public final LiveConfiguration liveConfiguration;

    private MediaItem(String uri, String mimeType, LiveConfiguration live) {
        this.uri = uri; this.mimeType = mimeType; this.liveConfiguration = live;
    }

    public static final class Builder {
        private String uri, mimeType;
        private LiveConfiguration live;

        public Builder setUri(String uri) { this.uri = uri; return this; }
        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
        public Builder setLiveConfiguration(LiveConfiguration live) { this.live = live; return this; }
        public MediaItem build() { return new MediaItem(uri, mimeType, live); }
    }

    public static final class LiveConfiguration {
        public final long targetOffsetMs;

        private LiveConfiguration(long targetOffsetMs) { this.targetOffsetMs = targetOffsetMs; }

        public static final class Builder {
            private long targetOffsetMs = C.TIME_UNSET;

            public Builder setTargetOffsetMs(long ms) { this.targetOffsetMs = ms; return this; }
            public LiveConfiguration build() { return new LiveConfiguration(targetOffsetMs); }
        }
    }
}
