/*
 * Keeps a gzip-compressed JSON snapshot of each library's catalog and serves listing pages from it
 * without the network. get() loads a library's Data lazily, from the files dir or else the bundled
 * asset, and caches it in DATA; covers() and listing() read that Data to rebuild Parse.Listing
 * objects. refresh() runs build() for every library on a worker thread. build() fetches the home,
 * full and author pages, crawls category and tab pages breadth-first, writes a temp file, renames
 * it over the catalog, and clears the cached Data so the next get() rereads it. init() must run
 * before get(), because it sets app and dir.
 */
package com.solderel.library;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/* The per-library catalogs, stored as catalog_<id>.json.gz in the files
   dir, with shipped asset copies as fallback.

   An 'all' path is the full catalog; anything else is a stored themed
   list or an author page, and covers() tells whether the catalog holds
   a path. Listing objects are shaped like parsed ones. */
final class Catalog {

   /**
    * Seven days, 604,800,000 ms; autoRefresh compares the age of the newest sync or catalog
    * against it.
    */
   static final long REFRESH_MS = 7L * 24 * 60 * 60 * 1000; // weekly auto-sync

   private static Context app;
   private static File dir;
   /**
    * One slot per library, indexed by lib id, so ids must be 0 or 1. A null slot means not loaded
    * yet, or both sources failed.
    */
   private static final Data[] DATA = new Data[2];
   /**
    * Both flags are written by the sync thread and read from others, hence volatile.
    */
   private static volatile boolean syncing;
   private static volatile String syncMsg = "";

   private Catalog() {}

   /**
    * Idempotent: only the first call sets app, using the application context rather than the
    * caller's.
    */
   static synchronized void init(Context ctx) {
      if (app != null) return;
      app = ctx.getApplicationContext();
      dir = new File(app.getFilesDir(), "catalog");
      dir.mkdirs();
   }

   static final class Data {
      int lib;
      long ts;
      String books = "", vols = "";
      List<String[]> cats = new ArrayList<>();
      /**
       * Order matters: lists stores indices into this list.
       */
      List<String[]> rows = new ArrayList<>();    // [path,name,author,author_path,vols]
      List<String[]> authors = new ArrayList<>(); // [name,path,count]
      Map<String, int[]> lists = new HashMap<>(); // themed list → book indices
      Map<String, List<String[]>> alists = new HashMap<>(); // author list → rows
      Map<String, List<String[]>> tabs = new HashMap<>();   // path → its group's tabs
      Map<String, String> heads = new HashMap<>();          // path → heading
   }

   /* Loaded lazily: the local copy first, then the shipped asset. */
   static synchronized Data get(int libId) {
      // Only a non-null result is cached, so after a failed load every call retries both sources.
      Data d = DATA[libId];
      if (d != null) return d;
      Data fresh = null;
      try {
         File local = new File(dir, "catalog_" + libId + ".json.gz");
         // A missing or unreadable local file falls through to the shipped asset.
         if (local.exists()) fresh = parse(new FileInputStream(local));
      } catch (Exception ignored) {}
      if (fresh == null) try { // shipped asset
         fresh = parse(app.getAssets().open("catalog_" + libId + ".json.gz"));
      } catch (Exception ignored) {}
      return DATA[libId] = fresh;
   }

   /**
    * Sections missing from the JSON leave their empty defaults. A lists, tabs, alists or heads
    * entry of the wrong type throws, which makes get() fall back to the next source.
    */
   private static Data parse(InputStream in) throws Exception {
      JSONObject o = new JSONObject(new String(
         Net.readAll(new GZIPInputStream(in)), "UTF-8"));
      Data d = new Data();
      d.lib = o.optInt("lib");
      d.ts = o.optLong("ts");
      JSONArray c = o.optJSONArray("counters");
      // With fewer than two counters, both stay empty strings.
      if (c != null && c.length() >= 2) {
         d.books = c.optString(0);
         d.vols = c.optString(1);
      }
      d.cats = rows(o.optJSONArray("cats"));
      d.rows = rows(o.optJSONArray("books"));
      d.authors = rows(o.optJSONArray("authors"));
      JSONObject wl = o.optJSONObject("lists");
      if (wl != null) {
         for (Iterator<String> it = wl.keys(); it.hasNext(); ) {
            String p = it.next();
            JSONArray ja = wl.getJSONArray(p);
            int[] idx = new int[ja.length()];
            for (int i = 0; i < idx.length; i++) idx[i] = ja.getInt(i);
            d.lists.put(p, idx);
         }
      }
      JSONObject at = o.optJSONObject("tabs");
      if (at != null) {
         for (Iterator<String> it = at.keys(); it.hasNext(); ) {
            String p = it.next();
            d.tabs.put(p, rows(at.getJSONArray(p)));
         }
      }
      JSONObject al = o.optJSONObject("alists");
      if (al != null) {
         for (Iterator<String> it = al.keys(); it.hasNext(); ) {
            String p = it.next();
            d.alists.put(p, rows(al.getJSONArray(p)));
         }
      }
      JSONObject hd = o.optJSONObject("heads");
      if (hd != null) {
         for (Iterator<String> it = hd.keys(); it.hasNext(); ) {
            String p = it.next();
            d.heads.put(p, hd.getString(p));
         }
      }
      return d;
   }

   /**
    * Each JSON row becomes a String array of the same length, and optString turns non-string
    * elements into text. A null array gives an empty list.
    */
   private static List<String[]> rows(JSONArray ar) throws Exception {
      List<String[]> out = new ArrayList<>();
      if (ar == null) return out;
      for (int i = 0; i < ar.length(); i++) {
         JSONArray row = ar.getJSONArray(i);
         String[] f = new String[row.length()];
         for (int j = 0; j < f.length; j++) f[j] = row.optString(j);
         out.add(f);
      }
      return out;
   }

   /* Normalized ref path: its segments joined by '/'. */
   static String path(String ref) {
      StringBuilder sb = new StringBuilder();
      for (String p : Parse.segments(ref)) {
         if (sb.length() > 0) sb.append('/');
         sb.append(p);
      }
      return sb.toString();
   }

   static boolean covers(Lib lib, String ref) {
      Data d = get(lib.id);
      if (d == null) return false;
      String p = path(ref);
      // The cheap checks come first; isAuthorPath scans both lists linearly.
      return p.equals("all") || p.equals("authors") || d.lists.containsKey(p)
         || d.alists.containsKey(p) || isAuthorPath(d, p);
   }

   /**
    * A path counts if it belongs to any author in the authors list or to the author field (index
    * 3) of any book row.
    */
   private static boolean isAuthorPath(Data d, String p) {
      if (p.isEmpty()) return false;
      for (String[] a : d.authors) if (p.equals(a[1])) return true;
      for (String[] b : d.rows) if (b.length > 3 && p.equals(b[3])) return true;
      return false;
   }

   /* A page shaped like a parsed Parse.listing (null = not in catalog). */
   static Parse.Listing listing(Lib lib, String ref) {
      Data d = get(lib.id);
      if (d == null) return null;
      String p = path(ref);
      Parse.Listing l = new Parse.Listing();
      if (p.equals("authors") || d.alists.containsKey(p)) {
         List<String[]> src = p.equals("authors") ? d.authors : d.alists.get(p);
         for (String[] a : src) {
            Parse.AuthorRow row = new Parse.AuthorRow();
            row.name = a[0];
            row.url = lib.url(a[1]);
            row.count = a.length > 2 ? a[2] : "";
            l.authors.add(row);
         }
         addTabs(lib, d, p, l);
         return l.authors.isEmpty() ? null : l;
      }
      if (p.equals("all")) {
         for (String[] b : d.rows) l.books.add(row(lib, b));
      } else if (d.lists.containsKey(p)) {
         for (int i : d.lists.get(p)) {
            // Indices outside rows are skipped rather than failing the page.
            if (i >= 0 && i < d.rows.size()) l.books.add(row(lib, d.rows.get(i)));
         }
         l.heading = d.heads.get(p);
         addTabs(lib, d, p, l);
         return l;
      } else {
         for (String[] b : d.rows) {
            if (b.length > 3 && p.equals(b[3])) l.books.add(row(lib, b));
         }
         if (l.books.isEmpty()) return null;
         // This is null when the first matching row has an empty author name.
         l.heading = l.books.get(0).author; // author page heads with its name
         return l;
      }
      return l;
   }

   /**
    * Tab paths are stored normalized, so the tab whose path equals p is marked as the current one.
    */
   private static void addTabs(Lib lib, Data d, String p, Parse.Listing l) {
      List<String[]> all = d.tabs.get(p);
      if (all == null) return;
      for (String[] t : all) {
         Parse.Link link = new Parse.Link(t[0], lib.url(t[1]));
         link.selected = t[1].equals(p);
         l.tabs.add(link);
      }
   }

   /**
    * Fields past the end of a short row take defaults. Empty author fields become null, as in a
    * parsed page.
    */
   private static Parse.BookRow row(Lib lib, String[] b) {
      Parse.BookRow r = new Parse.BookRow();
      r.url = lib.url(b[0]);
      r.name = b[1];
      r.author = b.length > 2 && !b[2].isEmpty() ? b[2] : null;
      r.authorUrl = b.length > 3 && !b[3].isEmpty() ? lib.url(b[3]) : null;
      r.vols = b.length > 4 ? b[4] : "";
      return r;
   }

   static boolean syncing() { return syncing; }
   static String syncMsg() { return syncMsg; }
   static long updated(int libId) {
      Data d = get(libId);
      // 0 when neither the local file nor the asset loads.
      return d == null ? 0 : d.ts;
   }

   /**
    * Loads both libraries' Data if needed. Rows include books found only on themed pages, not just
    * the full list.
    */
   static int bookCount() {
      int n = 0;
      for (int i = 0; i < 2; i++) {
         Data d = get(i);
         if (d != null) n += d.rows.size();
      }
      return n;
   }

   /**
    * Called on the main thread through Async.MAIN.
    */
   interface Done { void done(boolean ok); } // main thread

   /* Starts a background refresh once the newest sync or catalog is at
      least REFRESH_MS old and no sync is running. */
   static void autoRefresh(Context ctx) {
      init(ctx);
      long last = 0;
      try { last = Long.parseLong(Store.get(ctx).str("catalog_sync")); }
      catch (Exception ignored) {}
      long newest = Math.max(last, Math.max(updated(0), updated(1)));
      if (System.currentTimeMillis() - newest < REFRESH_MS || syncing) return;
      refresh(ctx, null);
   }

   /* Rebuilds every library on a worker thread; the sync time is stored
      only when all of them succeeded. */
   static void refresh(Context ctx, final Done done) {
      init(ctx);
      if (syncing) return;
      syncing = true;
      syncMsg = "";
      new Thread(() -> {
         // A library whose build throws keeps its previous file and cached Data.
         boolean all = true; // every library written fresh this run?
         for (Lib lib : Lib.ALL) {
            try { build(lib); } catch (Exception e) { all = false; }
         }
         if (all) Store.get(app).putStr("catalog_sync",
            String.valueOf(System.currentTimeMillis()));
         // The flag is cleared before the callback is posted, so done may already start another
         // refresh.
         syncing = false;
         final boolean ok = all;
         Async.MAIN.post(() -> {
            if (done != null) done.done(ok);
            Offline.changed(true);
         });
      }, "catalog-sync").start();
   }

   /**
    * Throws on any fatal fetch or write error, which leaves the existing catalog in place.
    */
   private static void build(Lib lib) throws Exception {
      syncMsg = lib.shortLabel();
      Parse.Home home = Parse.home(Net.fetch(lib.base), lib.base);
      Parse.Listing all = Parse.listing(Net.fetch(lib.all()), lib.base);
      // A full list under 100 books is rejected as incomplete rather than saved.
      if (all.books.size() < 100) throw new Exception("short list");
      Parse.Listing authors = Parse.listing(Net.fetch(lib.authors()), lib.base);

      JSONArray booksJ = new JSONArray();
      Map<String, Integer> idx = new HashMap<>();
      // Full-list books go in first, so indices 0..n-1 keep the full page's order. Books seen
      // later only on themed pages are appended and also appear under 'all'.
      for (Parse.BookRow r : all.books) add(booksJ, idx, r);

      JSONArray authorsJ = new JSONArray();
      for (Parse.AuthorRow a : authors.authors) {
         authorsJ.put(new JSONArray().put(a.name).put(path(a.url))
            .put(a.count == null ? "" : a.count));
      }
      JSONArray catsJ = new JSONArray();
      // Breadth-first crawl seeded with the home categories; tab links found on crawled pages are
      // added to the queue.
      LinkedList<String> queue = new LinkedList<>();
      for (Parse.Link c : home.categories) {
         String p = path(c.url);
         catsJ.put(new JSONArray().put(c.label).put(p));
         queue.add(p);
      }

      JSONObject lists = new JSONObject(), alists = new JSONObject();
      JSONObject tabs = new JSONObject(), heads = new JSONObject();
      Set<String> crawled = new HashSet<>();
      int fails = 0;
      while (!queue.isEmpty()) {
         String p = queue.removeFirst();
         // crawled.add is false for a repeat, so a path queued twice is fetched once. The full
         // list and the author list are never fetched here.
         if (p.isEmpty() || p.equals("all") || p.equals("authors")
               || !crawled.add(p)) continue;
         Parse.Listing list;
         try {
            list = Parse.listing(Net.fetch(lib.url(p)), lib.base);
         } catch (Exception e) {
            // The count spans the whole crawl: failures one to six are skipped, and the seventh
            // aborts the build.
            if (++fails > 6) throw e; // up to six failed pages are skipped
            continue;
         }
         if (list.isAuthors()) { // themed author list page
            JSONArray block = new JSONArray();
            for (Parse.AuthorRow a : list.authors) {
               block.put(new JSONArray().put(a.name).put(path(a.url))
                  .put(a.count == null ? "" : a.count));
            }
            alists.put(p, block);
         } else {
            JSONArray block = new JSONArray();
            for (Parse.BookRow b : list.books) block.put(add(booksJ, idx, b));
            lists.put(p, block);
         }
         if (list.heading != null) heads.put(p, list.heading);
         if (!list.tabs.isEmpty()) {
            JSONArray block = new JSONArray();
            for (Parse.Link t : list.tabs) {
               String tp = path(t.url);
               block.put(new JSONArray().put(t.label).put(tp));
               // Already-crawled tabs are not requeued; any duplicates still in the queue are
               // dropped at the check above.
               if (!crawled.contains(tp)) queue.add(tp);
            }
            tabs.put(p, block);
         }
         // Pauses 300 ms between crawled pages.
         Thread.sleep(300);
      }

      JSONObject root = new JSONObject();
      root.put("v", 1).put("lib", lib.id).put("ts", System.currentTimeMillis())
         .put("counters", new JSONArray()
            .put(home.books == null ? "" : home.books)
            .put(home.vols == null ? "" : home.vols))
         .put("cats", catsJ).put("books", booksJ).put("authors", authorsJ)
         .put("lists", lists).put("alists", alists)
         .put("tabs", tabs).put("heads", heads);

      // Writes to a temp file and then renames it, so a failed write never replaces the existing
      // catalog.
      File tmp = new File(dir, "catalog_" + lib.id + ".json.gz.tmp");
      try (OutputStream out = new GZIPOutputStream(new FileOutputStream(tmp))) {
         out.write(root.toString().getBytes("UTF-8"));
      }
      if (!tmp.renameTo(new File(dir, "catalog_" + lib.id + ".json.gz")))
         throw new Exception("rename");
      // Clears the cached slot under the same lock as get(), so the next get() reads the new file.
      synchronized (Catalog.class) { DATA[lib.id] = null; }
   }

   /**
    * Deduplicates by normalized path and returns the row index. Example: the first book added gets
    * 0, and a later row with the same path returns 0 without appending.
    */
   private static int add(JSONArray booksJ, Map<String, Integer> idx,
         Parse.BookRow r) {
      String p = path(r.url);
      Integer at = idx.get(p);
      if (at != null) return at;
      booksJ.put(new JSONArray().put(p).put(r.name)
         .put(r.author == null ? "" : r.author)
         .put(r.authorUrl == null ? "" : path(r.authorUrl))
         .put(r.vols != null ? r.vols : ""));
      idx.put(p, booksJ.length() - 1);
      return booksJ.length() - 1;
   }
}
