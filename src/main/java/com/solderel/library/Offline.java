/*
 * Keeps an in-memory, insertion-ordered registry of book downloads, rebuilt by init from each
 * book's meta.json, and stores chapter bodies as gzip files named by the md5 of a canonical URL
 * key. Commands such as enqueue, pause and delete change a Book, persist it through saveMeta and
 * call changed to post a listener notification. nextActive picks the oldest active book to
 * download, write stores its pages, and has and read serve saved chapters. init must run first,
 * because fileFor returns null while root is unset, so has, read and write then find or store
 * nothing.
 */
package com.solderel.library;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline reading: queued chapters downloaded in the background. Each chapter
 * body is stored gzip-compressed under filesDir/offline/<lib>_<bookId>/ keyed
 * by an md5 of the canonical page URL, so a saved chapter opens with no
 * network. A book's volumes and counters persist in a small meta.json
 * (resume / UI rebuild across runs).
 */
final class Offline {

    // book.state
    static final String QUEUED = "queued";   // waiting for the loop
    static final String RUN = "run";         // currently downloading
    static final String PAUSED = "paused";   // user-paused (± net stopped it)
    static final String DONE = "done";       // loop finished a run (called it quits)

    /**
     * One volume of a planned book: v is its key, which enqueue uses to match volumes across
     * re-plans, and last is its chapter count, -1 until resolved.
     */
    static final class Vol {
        String v, label; int last = -1;
        Vol(String v, String label) { this.v = v; this.label = label; }
    }

    /** One in-progress (or finished) book download. */
    static final class Book {
        /**
         * bytes is summed by totalBytes and shown in status, and ts is set once on creation and
         * orders books when init reloads them.
         */
        int lib; String id; String title = "", author = "";
        String state = QUEUED; String err = "";
        long ts; long bytes; int done; int failed; boolean netStop;
        List<Vol> vols = new ArrayList<Vol>();
        /**
         * enqueue clears this flag again, and while it is set nextActive skips the book.
         */
        volatile boolean cancel;          // set by delete()

        /**
         * The same lib_id form is used as the BOOKS key and as the directory name built by dir.
         */
        String key() { return lib + "_" + id; }
        Lib library() { return Lib.byId(lib); }
        String url() { return library().book(id); }
        /** True once every volume has a resolved chapter count (launchable). */
        boolean planned() { for (Vol v : vols) if (v.last < 0) return false; return !vols.isEmpty(); }
        /**
         * Unresolved volumes (last -1) count as zero, so the total grows as volumes resolve.
         */
        int total() { int t = 0; for (Vol v : vols) t += Math.max(0, v.last); return t; }
        /**
         * Multiplies as long so large counts cannot overflow, then caps at 100; e.g. done 37 of
         * total 120 gives 3700/120 = 30.
         */
        int percent() { int t = total(); return t <= 0 ? 0 : Math.min(100, (int) ((long) done * 100L / t)); }
        boolean active() { return QUEUED.equals(state) || RUN.equals(state); }
        /**
         * A finished run with any failure is not complete, and status reports it as partial
         * instead.
         */
        boolean complete() { return DONE.equals(state) && failed == 0; }
    }

    /**
     * Keyed by Book.key() and iterated in insertion order; code that iterates it holds its lock,
     * as all() and nextActive() do.
     */
    private static final Map<String, Book> BOOKS = Collections.synchronizedMap(new LinkedHashMap<String, Book>());
    private static File root;
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<Runnable>();
    /**
     * Time of the last posted notification, used by the 500 ms throttle in changed.
     */
    private static long lastNotify;
    private Offline() {}

    // ---- persistence: meta ----

    static synchronized void init(Context c) {
        // Once root is set, later calls return at once and keep the books already loaded.
        if (root != null) return;
        root = new File(c.getFilesDir(), "offline");
        root.mkdirs();
        File[] dirs = root.listFiles();
        if (dirs == null) return;
        List<Book> all = new ArrayList<Book>();
        for (File d : dirs) {
            Book b = readMeta(new File(d, "meta.json"));
            if (b != null) all.add(b); else deleteDir(d);      // no meta → drop it
        }
        // Sort oldest first by ts so the map's insertion order starts with the oldest book, which
        // nextActive relies on and all() reverses.
        Collections.sort(all, new Comparator<Book>() {
            public int compare(Book a, Book b) { return Long.compare(a.ts, b.ts); }
        });
        for (Book b : all) BOOKS.put(b.key(), b);
    }

    private static Book readMeta(File f) {
        try {
            if (!f.exists()) return null;
            JSONObject o = new JSONObject(new String(Net.readAll(new java.io.FileInputStream(f)), "UTF-8"));
            Book b = new Book();
            b.lib = o.optInt("lib"); b.id = o.getString("id");
            b.title = o.optString("title"); b.author = o.optString("author");
            // A missing state loads as PAUSED, so nextActive skips the book until it is queued
            // again.
            b.state = o.optString("state", PAUSED); b.err = o.optString("err");
            b.ts = o.optLong("ts"); b.bytes = o.optLong("bytes");
            b.done = o.optInt("done"); b.failed = o.optInt("failed");
            b.netStop = o.optBoolean("netStop");
            JSONArray vs = o.optJSONArray("vols");
            if (vs != null) for (int i = 0; i < vs.length(); i++) {
                JSONObject vo = vs.getJSONObject(i);
                Vol v = new Vol(vo.getString("v"), vo.optString("label"));
                // A missing count becomes -1, the unresolved marker that planned() checks.
                v.last = vo.optInt("last", -1);
                b.vols.add(v);
            }
            return b;
        } catch (Exception e) { return null; }
    }

    /** Atomically persist a book's meta (volumes + counters). */
    static synchronized void saveMeta(Book b) {
        // Writing for a deleted book would run mkdirs and recreate the directory that delete is
        // removing.
        if (b.cancel) return;
        try {
            JSONObject o = new JSONObject();
            o.put("lib", b.lib).put("id", b.id).put("title", b.title).put("author", b.author)
                .put("state", b.state).put("err", b.err).put("ts", b.ts).put("bytes", b.bytes)
                .put("done", b.done).put("failed", b.failed).put("netStop", b.netStop);
            JSONArray vs = new JSONArray();
            for (Vol v : b.vols) vs.put(new JSONObject().put("v", v.v).put("label", v.label).put("last", v.last));
            o.put("vols", vs);
            File d = dir(b.lib, b.id); d.mkdirs();
            // Write to a temporary file and rename it over meta.json, so meta.json is not left
            // half-written; any error is swallowed.
            File f = new File(d, "meta.json"), tmp = new File(d, "meta.json.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(o.toString().getBytes("UTF-8")); }
            tmp.renameTo(f);
        } catch (Exception ignored) { }
    }

    // ---- queries ----

    static Book get(int lib, String id) { return BOOKS.get(lib + "_" + id); }

    /**
     * Returns a copy, newest first, because BOOKS holds the oldest first; callers can iterate it
     * without holding the lock.
     */
    static List<Book> all() {
        synchronized (BOOKS) {
            List<Book> l = new ArrayList<Book>(BOOKS.values());
            Collections.reverse(l); // newest first
            return l;
        }
    }

    /** The oldest active (queued or running) book that is not being deleted. */
    static Book nextActive() {
        synchronized (BOOKS) {
            for (Book b : BOOKS.values()) if (b.active() && !b.cancel) return b;
            return null;
        }
    }

    static boolean hasActive() { return nextActive() != null; }

    /**
     * Sums the recorded counters rather than the sizes on disk; measure reads the files instead.
     */
    static long totalBytes() { long s = 0; for (Book b : all()) s += b.bytes; return s; }

    // ---- chapter files ----

    private static File dir(int lib, String id) { return new File(root, lib + "_" + id); }

    /** Canonical key: lib id + numeric path. Null if unnumbered. */
    private static String canon(String url) {
        // E.g. with library id 2 and segments 123 and 7 the key is 2/123/7; a null library or a
        // non-numeric first segment gives null, and such pages are never stored.
        Lib lib = Lib.of(url);
        if (lib == null) return null;
        List<String> s = Parse.segments(url);
        if (s.isEmpty() || !Parse.isNum(s.get(0))) return null;
        StringBuilder sb = new StringBuilder().append(lib.id);
        for (String x : s) sb.append('/').append(x);
        return sb.toString();
    }

    private static File fileFor(String url) {
        if (root == null) return null;
        String k = canon(url); if (k == null) return null;
        Lib lib = Lib.of(url);
        // The first segment is used as the book id, so the chapter lands in the same directory as
        // that book's meta.json.
        File d = dir(lib.id, Parse.segments(url).get(0));
        return new File(d, md5(k));
    }

    static boolean has(String url) { File f = fileFor(url); return f != null && f.exists(); }

    static String read(String url) {
        File f = fileFor(url); if (f == null || !f.exists()) return null;
        try {
            // Any read or decompression error returns null, the same as a missing file.
            return new String(Net.readAll(new GZIPInputStream(new FileInputStream(f))), "UTF-8");
        } catch (Exception e) { return null; }
    }

    /**
     * Write a chapter body, gzip-compressed, with <script>/<style> blocks and
     * HTML comments stripped and whitespace collapsed. Returns the bytes
     * actually written (compressed), or 0 on failure.
     */
    static long write(String url, String body) {
        File f = fileFor(url); if (f == null) return 0;
        try {
            // Scripts, styles and comments are removed first; the last pattern then collapses each
            // line break, with the spaces, tabs and blank lines around it, into one newline.
            String clean = body
                    .replaceAll("(?is)<script\\b.*?</script>", "")
                    .replaceAll("(?is)<style\\b.*?</style>", "")
                    .replaceAll("(?s)<!--.*?-->", "")
                    .replaceAll("[ \\t]*\\r?\\n[ \\t\\r\\n]*", "\n");
            f.getParentFile().mkdirs();
            File tmp = new File(f.getPath() + ".tmp");
            try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(tmp))) {
                out.write(clean.getBytes("UTF-8"));
            }
            // The size is read before the rename, and a failed rename returns 0 like any other
            // failure.
            long sz = tmp.length();
            return tmp.renameTo(f) ? sz : 0;
        } catch (Exception e) { return 0; }
    }

    static String md5(String s) {
        try {
            java.security.MessageDigest m = java.security.MessageDigest.getInstance("MD5");
            byte[] d = m.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving a
            // 32-character file name.
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) { return String.valueOf(s.hashCode()); }
    }

    // ---- commands ----

    static Book enqueue(Lib lib, String id, String title, String author, List<Vol> plan) {
        // An existing book is reused, keeping its ts and so its place in the queue order.
        Book b = get(lib.id, id);
        if (b == null) {
            b = new Book(); b.lib = lib.id; b.id = id; b.ts = System.currentTimeMillis();
            BOOKS.put(b.key(), b);
        }
        b.title = title == null ? "" : title;
        b.author = author == null ? "" : author;
        // Snapshot the plan: keep already-known counts if we already had one
        // (re-add / retry), else adopt the freshly fetched plan.
        if (plan != null && !plan.isEmpty()) {
            if (!b.vols.isEmpty()) {
                // E.g. old volume A with last 12 and a new plan of A at -1 and B at 5: A becomes
                // 12 and B stays 5.
                Map<String, Integer> keep = new LinkedHashMap<String, Integer>();
                for (Vol ov : b.vols) keep.put(ov.v, ov.last);
                // Resolved counts carry over by volume key; volumes missing from the new plan are
                // dropped, and new or unresolved ones keep the plan's own count.
                for (Vol v : plan) { Integer k = keep.get(v.v); if (k != null && k >= 0) v.last = k; }
            }
            b.vols = plan;
        }
        // Resets the run state but leaves done and bytes untouched, so progress carries over.
        b.state = QUEUED; b.err = ""; b.cancel = false; b.netStop = false; b.failed = 0;
        saveMeta(b); changed(true);
        return b;
    }

    static void pause(Book b) {
        if (b == null) return;
        // Clearing netStop marks this as a user pause, which status shows without the network
        // note.
        b.state = PAUSED; b.netStop = false; saveMeta(b);
        changed(true);
    }

    static void delete(Book b) {
        if (b == null) return;
        // cancel is set before removal so code still holding this Book sees it, and saveMeta stops
        // writing.
        b.cancel = true;
        BOOKS.remove(b.key());
        final File d = dir(b.lib, b.id);
        // The files are deleted on a separate thread so the caller is not blocked.
        new Thread(new Runnable() { public void run() { deleteDir(d); } }, "offline-del").start();
        changed(true);
    }

    /**
     * Iterates the copy from all(), because delete removes entries from BOOKS.
     */
    static void deleteAll() { for (Book b : all()) delete(b); }

    static void deleteDir(File d) {
        File[] fs = d.listFiles();
        if (fs != null) for (File f : fs) { if (f.isDirectory()) deleteDir(f); else f.delete(); }
        d.delete();
    }

    /** Actual bytes on disk for a book (sum of chapter files). */
    static long measure(Book b) {
        long s = 0; File[] fs = dir(b.lib, b.id).listFiles();
        // Skips meta.json and meta.json.tmp so that only chapter files are counted.
        if (fs != null) for (File f : fs) if (!f.getName().startsWith("meta")) s += f.length();
        return s;
    }

    // ---- listeners ----

    static void listen(Runnable r) { if (!LISTENERS.contains(r)) LISTENERS.add(r); }
    static void unlisten(Runnable r) { LISTENERS.remove(r); }

    /** Notify listeners on the main thread, at most ~2×/s unless forced. */
    static void changed(boolean force) {
        long now = System.currentTimeMillis();
        // Unforced calls within 500 ms of the last notification are dropped; e.g. calls at 0, 300
        // and 600 ms notify at 0 and 600.
        if (!force && now - lastNotify < 500) return;
        lastNotify = now;
        Async.MAIN.post(new Runnable() {
            // A listener that throws is ignored so the remaining listeners still run.
            public void run() { for (Runnable r : LISTENERS) { try { r.run(); } catch (Exception ignored) {} } }
        });
    }

    // ---- status text ----

    static String status(Book b) {
        if (b == null) return "";
        // complete is checked first, so the plain DONE case below means a run that ended with
        // failures.
        if (b.complete()) return L.t("dl_done") + " · " + L.f("dl_done_sub", b.total(), Net.human(b.bytes));
        if (DONE.equals(b.state)) return L.f("dl_partial", b.failed);
        // Until every volume is resolved the total is not final, so a preparing message replaces
        // the percent.
        if (RUN.equals(b.state)) return b.planned()
                ? L.f("dl_running", b.percent()) + " · " + L.f("dl_pages", b.done, b.total())
                : L.t("dl_preparing");
        if (QUEUED.equals(b.state)) return L.t("dl_queued");
        // paused
        return (b.netStop ? L.t("dl_net_paused") + " · " : "") + L.f("dl_paused", b.percent());
    }
}
