/* Stand-in for androidx.media3 (not served by the registries here): only what LiveActivity uses. */
package androidx.media3.datasource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource {

    /** An HTTP error status, as the player reports it. */
    public static final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        InvalidResponseCodeException(int code) { super("HTTP " + code); responseCode = code; }
    }

    private DefaultHttpDataSource() {}

    public static final class Factory {
        private String userAgent;
        private int connectTimeoutMs = 8000, readTimeoutMs = 8000;
        private boolean crossProtocolRedirects;
        private final Map<String, String> headers = new HashMap<>();

        public Factory setUserAgent(String ua) { userAgent = ua; return this; }
        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }
        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean allow) { crossProtocolRedirects = allow; return this; }
        public Factory setDefaultRequestProperties(Map<String, String> props) { headers.clear(); headers.putAll(props); return this; }

        /** Reads a whole resource with this factory's headers, timeouts and redirect rule. */
        public String read(String url) throws IOException {
            // Media3's factory has no such whole-body read and hands out data sources instead;
            // this loop also follows at most six redirects, where media3 allows up to 20.
            for (int hops = 0; hops < 6; hops++) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(connectTimeoutMs);
                c.setReadTimeout(readTimeoutMs);
                c.setInstanceFollowRedirects(false);
                if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
                for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
                int code = c.getResponseCode();
                if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                    URL next = new URL(new URL(url), c.getHeaderField("Location"));
                    if (!crossProtocolRedirects && !next.getProtocol().equals(new URL(url).getProtocol())) {
                        throw new InvalidResponseCodeException(code);
                    }
                    url = next.toString();
                    continue;
                }
                if (code >= 300) throw new InvalidResponseCodeException(code);
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    return out.toString("UTF-8");
                }
            }
            throw new IOException("too many redirects");
        }
    }
}
