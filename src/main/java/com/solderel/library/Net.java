package com.solderel.library;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

// Networking + page cache.
//
//  PAGE cache  — stored under files/pages, keyed by an MD5 of the encoded URL.
//                Saved gzipped; trimmed least-recently-used (by mtime) above CAP.
//  NO expiry   — a cached page stays until trimmed or the cache is cleared.
//
// Cookies are kept in the process-wide CookieManager.
final class Net {

    static final String UA =
        "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 "
        + "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36";

    static final long CAP = 150L << 20;   // 150 MB page cache ceiling (LRU above this)

    private static File cacheDir;         // page cache
    private static int saves;
    // library host → epoch ms until which that host is treated as down, so
    // requests to it go straight to the cached copy instead of waiting on a timeout.
    private static final Map<String, Long> DOWN = new ConcurrentHashMap<>();

    private Net() {}

    static synchronized void init(Context c) {
        // Only the first call does anything; later calls return at once.
        if (cacheDir != null) return;
        cacheDir = new File(c.getFilesDir(), "pages");
        cacheDir.mkdirs();
        // Move pages from the old location under getCacheDir to the persistent
        // one, off the calling thread.
        final File legacy = new File(c.getCacheDir(), "pages");
        if (legacy.isDirectory()) {
            new Thread(() -> {
                File[] lf = legacy.listFiles();
                if (lf != null) for (File f : lf) {
                    // A page that cannot be moved is dropped, and the legacy directory is removed
                    // only once it is empty.
                    if (!f.renameTo(new File(cacheDir, f.getName()))) f.delete();
                }
                legacy.delete();
            }, "pages-migrate").start();
        }
        Offline.init(c);
        Catalog.init(c);
        // Ordinary HttpURLConnection; install a cookie manager if nothing set one.
        if (!(CookieHandler.getDefault() instanceof CookieManager)) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    /** Percent-encode a URL just enough to be safe in an HTTP request.
     *  Keeps '/', '?', '&', '=', '%', '#' intact. */
    static String encode(String url) {
        StringBuilder out = new StringBuilder();
        try {
            for (int i = 0; i < url.length(); i++) {
                char ch = url.charAt(i);
                if (ch > 127 || ch == ' ' || ch == '"' || ch == '<' || ch=='>' || ch=='|') {
                    // encode this (possibly surrogate-pair) char as UTF-8
                    int end = i + 1;
                    // A high surrogate takes its low surrogate with it, so a pair becomes one
                    // 4-byte UTF-8 sequence instead of two broken halves.
                    if (Character.isHighSurrogate(ch) && end < url.length()) end = i + 2;
                    String ch2 = url.substring(i, end);
                    for (byte b : ch2.getBytes("UTF-8")) {
                        // Each UTF-8 byte becomes %XX, so 'é' becomes %C3%A9 and a space becomes
                        // %20.
                        out.append('%').append(String.format("%02X", b & 0xFF));
                    }
                    // Ends one before the last consumed char because the loop's i++ steps past it.
                    i = end - 1;
                } else {
                    out.append(ch);
                }
            }
        } catch (Exception e) { return url; }
        return out.toString();
    }

    // ---- page cache ----------------------------------------------------
    static String key(String url) {
        try {
            // Hashing the encoded form gives raw and already-encoded spellings of a URL the same
            // 32-hex-char file name.
            byte[] d = MessageDigest.getInstance("MD5").digest(encode(url).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) { return String.valueOf(url.hashCode()); }
    }

    /** The saved offline copy of this URL's page, else the page-cache copy. */
    static String cached(String url) {
        String p = Offline.read(url);
        return p != null ? p : tempCached(url);
    }

    private static String tempCached(String url) {
        File dir = cacheDir;
        if (dir == null) return null;
        File f = new File(dir, key(url));
        if (!f.exists()) return null;
        try {
            // Peek at the gzip magic bytes without consuming them; entries may
            // be stored gzipped or plain.
            BufferedInputStream in =
                     new BufferedInputStream(new FileInputStream(f));
            // The mark must cover the two bytes read next, or reset() would fail and the entry
            // would read as missing.
            in.mark(2);
            int b0 = in.read(), b1 = in.read();
            in.reset();
            byte[] b = (b0 == 0x1f && b1 == 0x8b)
                ? Net.readAll(new GZIPInputStream(in))
                : Net.readAll(in);
            f.setLastModified(System.currentTimeMillis());   // LRU touch
            return new String(b, "UTF-8");
        } catch (IOException e) { return null; }
    }

    private static void save(String url, String html) {
        File dir = cacheDir;
        if (dir == null || html == null || html.length() < 200) return;
        File dst = new File(dir, key(url));
        File tmp = new File(dir, key(url) + ".tmp");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(tmp))) {
            out.write(html.getBytes("UTF-8"));
        } catch (IOException e) { tmp.delete(); return; }
        tmp.renameTo(dst);
        // The cache is only trimmed on every 100th save, so it can grow past CAP between trims.
        if (++saves % 100 == 0) Async.bg(Net::trim);    // LRU-bound the cache
    }

    /** Evict least-recently-used pages once the cache is over CAP. */
    static void trim() {
        File[] fs = cacheDir == null ? null : cacheDir.listFiles();
        if (fs == null) return;
        // The total includes any leftover .tmp files, so they count toward CAP and can be evicted
        // like pages.
        long total = 0;
        for (File f : fs) total += f.length();
        if (total <= CAP) return;
        Arrays.sort(fs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : fs) {                       // oldest first
            // Stopping at 80% of CAP (120 MB of 150 MB) leaves headroom, so the next trim is not
            // triggered by the very next save.
            if (total <= (CAP * 4 / 5)) break;    // trim to 80% to amortise
            total -= f.length();
            f.delete();
        }
    }

    // ---- fetch ---------------------------------------------------------
    static final class Resp {
        final String body, url;     // url = final URL after redirects
        final boolean fromCache;
        Resp(String b, String u, boolean c) { body = b; url = u; fromCache = c; }
    }

    private static String host(String url) {
        Lib lib = Lib.of(url);
        return lib == null ? null : lib.host;
    }

    /** Is this page's library known-down right now? */
    static boolean down(String url) {
        String h = host(url);
        Long until = h == null ? null : DOWN.get(h);
        // An expired entry is never removed; it just stops counting as down.
        return until != null && System.currentTimeMillis() < until;
    }

    /** Marks the library down for a minute on connection-level failures
     *  (timeout, unknown host, refused connection, SSL) and on 5xx responses;
     *  other errors such as a 404 do not. */
    private static void markDown(String url, IOException e) {
        String h = host(url);
        if (h == null) return;
        if (e instanceof SocketTimeoutException
            || e instanceof UnknownHostException
            || e instanceof ConnectException
            || e instanceof SSLException
            || String.valueOf(e.getMessage()).startsWith("HTTP 5"))   // dead/broken library host
            DOWN.put(h, System.currentTimeMillis() + 60_000);
    }

    /** GET. Serves a saved offline copy of a query-less URL first; uses the
     *  cached copy when forced or when the library is known-down; falls back
     *  to the cached copy on failure. */
    static Resp get(String url, boolean forceCache) throws IOException {
        // Saved copies first — excluding query URLs.
        if (url != null && url.indexOf('?') < 0) {
            String saved = Offline.read(url);
            if (saved != null) return new Resp(saved, url, true);
        }
        // If the library is known-down (or the cache is forced), skip straight
        // to a cached copy when there is one.
        if (forceCache || down(url)) {
            // When nothing is cached, a forced-cache call still goes to the network.
            String c = cached(url);
            if (c != null)
                return new Resp(c, url, true);
        }
        try {
            String[] r = request(url, null, null);
            String h = host(url);
            // A successful fetch clears any down mark at once instead of waiting out the minute.
            if (h != null) DOWN.remove(h);
            save(url, r[0]);
            return new Resp(r[0], r[1], false);
        } catch (IOException e) {
            markDown(url, e);
            // Fall back to any cached copy.
            String c = cached(url);
            if (c != null) return new Resp(c, url, true);
            throw e;
        }
    }

    /** Uncached text fetch. Follows redirects. */
    static String fetch(String url) throws IOException {
        return request(url, null, null)[0];
    }

    /** POST a form; follows the redirect. Never cached. */
    static Resp post(String url, Map<String, String> form, boolean ajaxHint)
            throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> en : form.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(en.getKey(), "UTF-8")).append('=')
                .append(URLEncoder.encode(en.getValue(), "UTF-8"));
        }
        String[] r = request(url, body.toString(), ajaxHint ? "XMLHttpRequest" : null);
        return new Resp(r[0], r[1], false);
    }

    /** @return { body, finalUrl } */
    private static String[] request(String url, String formBody, String xrw)
            throws IOException {
        String current = encode(url);    // percent-encode unsafe characters first
        // Six requests in total: up to five redirects are followed, and a sixth redirect response
        // ends in "too many redirects".
        for (int redirects = 0; redirects < 6; redirects++) {
            HttpURLConnection c = (HttpURLConnection) new URL(current).openConnection();
            c.setConnectTimeout(20_000);
            c.setReadTimeout(40_000);
            // Redirects are followed manually below (at most 6), re-sent as GET.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*;q=0.8");
            c.setRequestProperty("Accept-Language", "ar,en;q=0.8");
            c.setRequestProperty("Accept-Encoding", "gzip");
            // Send the library's base URL as Referer.
            Lib lib = Lib.of(url);
            if (lib != null) c.setRequestProperty("Referer", lib.base + "/");
            if (xrw != null) c.setRequestProperty("X-Requested-With", xrw);
            if (formBody != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type",
                                     "application/x-www-form-urlencoded; charset=UTF-8");
                byte[] form = formBody.getBytes("UTF-8");
                c.setFixedLengthStreamingMode(form.length);
                try (OutputStream os = c.getOutputStream()) { os.write(form); }
            }
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new IOException("redirect");
                current = encode(new URL(new URL(current), loc).toString());
                // Dropping the body also stops a POST from being replayed on the redirect target.
                formBody = null;            // a redirect is always a GET
                continue;
            }
            // Error bodies are read too, which drains the connection before the exception is
            // thrown below.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            // A null error stream still yields "HTTP <code>", so markDown and friendlyError see
            // the status.
            if (in == null) throw new IOException("HTTP " + code);
            if ("gzip".equalsIgnoreCase(c.getContentEncoding()))
                in = new GZIPInputStream(in);
            String body = new String(readAll(in), "UTF-8");
            c.disconnect();
            if (code >= 400) throw new IOException("HTTP " + code);
            // The returned URL is the last one requested, after redirects, passed through
            // Parse.decode.
            return new String[] { body, Parse.decode(current) };
        }
        throw new IOException("too many redirects");
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = s.read(buf)) > 0) b.write(buf, 0, n);
            return b.toByteArray();
        }
    }

    // ---- maintenance / introspection -----------------------------------
    static long cacheSize() {
        long s = 0;
        File dir = cacheDir;
        File[] fs = dir == null ? null : dir.listFiles();
        if (fs != null) for (File f : fs) s += f.length();
        return s;
    }

    static int cacheCount() {
        File dir = cacheDir;
        File[] fs = dir == null ? null : dir.listFiles();
        // Leftover .tmp files are counted as entries.
        return fs == null ? 0 : fs.length;
    }

    static void clearCache() {
        File dir = cacheDir;
        File[] fs = dir == null ? null : dir.listFiles();
        if (fs != null) for (File f : fs) f.delete();
    }

    static String human(long b) {
        if (b < 1024) return b + " B";
        // Locale.US keeps '.' as the decimal mark, e.g. 1536 gives "1.5 KB".
        if (b < 1 << 20) return String.format(Locale.US, "%.1f KB", b / 1024f);
        return String.format(Locale.US, "%.1f MB", b / (1f * (1 << 20)));
    }

    /** A short, plain reason for a failed load instead of a raw exception
     *  string. Messages go through L.t so they are localized like other UI
     *  strings. */
    static String friendlyError(Exception e) {
        // A null exception gives an empty message, so it falls through to the generic text.
        String m = e == null ? "" : String.valueOf(e.getMessage());
        if (e instanceof UnknownHostException)
            return L.t("err_offline");
        if (e instanceof SocketTimeoutException)
            return L.t("err_timeout");
        if (m.startsWith("HTTP 404"))
            return L.t("err_404");
        if (m.startsWith("HTTP 5"))
            return L.t("err_5xx");
        return L.t("err_generic");
    }
}
