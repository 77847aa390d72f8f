/*
 * Describes the two fixed libraries and builds every site URL from a library's base. Each library
 * holds a numeric id, a base URL, localisation keys for its names, two fallback strings and an
 * array of category slugs. Lib.of matches an incoming URL to a library by host, after which the
 * instance methods turn paths, queries, book ids and category keys into absolute URLs through url.
 * Each library's host is parsed once in the constructor, and that parsed host is what of compares
 * against.
 */
package com.solderel.library;

import android.net.Uri;

/**
 * One of the two libraries a URL can belong to. All site paths are resolved
 * against {@link #base}.
 */
final class Lib {

    /**
     * Private, so MAIN and SUNNI are the only instances; ALL and byId rely on there being exactly
     * these two.
     */
    private Lib(int id, String base, String labelKey, String shortKey,
                String booksFallback, String volsFallback, String[] categories) {
        this.id = id;
        this.base = base;
        this.labelKey = labelKey;
        this.shortKey = shortKey;
        this.booksFallback = booksFallback;
        this.volsFallback = volsFallback;
        this.cats = categories;
        // Computed once here so that of can compare hosts with a plain equals instead of reparsing
        // base on each lookup.
        this.host = Uri.parse(base).getHost();
    }

    final int id;
    final String base;
    /** Localisation keys, resolved when the label is requested. */
    final String labelKey;
    final String shortKey;
    final String booksFallback;
    final String volsFallback;
    /**
     * Category slugs join their words with underscores, which catLabel turns back into spaces
     * before looking up a label.
     */
    final String[] cats;
    final String host;

    String label() { return L.t(labelKey); }
    String shortLabel() { return L.t(shortKey); }

    // ---- The fixed category slugs ------------------------------------
    //
    // Each library has its own set.

    static final Lib MAIN = new Lib(0, "https://ar.lib.eshia.ir", "lib_main", "lib_main_short",
            "7664", "17848",
            new String[]{"\u0627\u0644\u0641\u0642\u0647", "\u0623\u0635\u0648\u0644_\u0627\u0644\u0641\u0642\u0647",
                    "\u0627\u0644\u0642\u0631\u0622\u0646\u06cc\u0629",
                    "\u0639\u0644\u0648\u0645_\u0627\u0644\u062d\u062f\u064a\u062b",
                    "\u0627\u0644\u0623\u062e\u0644\u0627\u0642", "\u0627\u0644\u0639\u0642\u0627\u0626\u062f",
                    "\u0627\u0644\u0639\u0644\u0645_\u0627\u0644\u0639\u0642\u0644\u0627\u0646\u064a",
                    "\u0627\u0644\u0641\u0631\u0642_\u0648\u0627\u0644\u0646\u062d\u0644",
                    "\u0627\u0644\u0633\u06cc\u0631\u0629",
                    "\u0627\u0644\u062a\u0623\u0631\u06cc\u062e_\u0648_\u0627\u0644\u062c\u063a\u0631\u0627\u0641\u06cc\u0627",
                    "\u0627\u0644\u0623\u062f\u0628", "\u0627\u0644\u0645\u0639\u0627\u062c\u0645",
                    "\u0627\u0644\u0633\u064a\u0627\u0633\u064a\u0629",
                    "\u0627\u0644\u0639\u0644\u0648\u0645_\u0627\u0644\u062c\u062f\u06cc\u062f\u0629",
                    "\u0627\u0644\u0645\u062c\u0644\u0627\u062a",
                    "\u0645\u062c\u0645\u0648\u0639\u0629_\u062c\u062f\u064a\u062f\u0629"});

    static final Lib SUNNI = new Lib(1, "https://lib.efatwa.ir", "lib_sunni", "lib_sunni_short",
            "6838", "27424",
            new String[]{"\u0639\u0644\u0648\u0645_\u0627\u0644\u0642\u0631\u0622\u0646",
                    "\u0627\u0644\u0641\u0642\u0647", "\u0639\u0644\u0648\u0645_\u0627\u0644\u062d\u062f\u064a\u062b",
                    "\u0627\u0644\u0622\u062f\u0628", "\u0627\u0644\u0639\u0642\u064a\u062f\u0629",
                    "\u0627\u0644\u062a\u0627\u0631\u06cc\u062e_\u0648_\u0627\u0644\u0633\u06cc\u0631\u0629",
                    "\u0627\u0644\u0631\u0642\u0627\u0642_\u0648\u0627\u0644\u0622\u062f\u0627\u0628_\u0648\u0627\u0644\u0623\u0630\u0643\u0627\u0631",
                    "\u0627\u0644\u062f\u0639\u0648\u0629_\u0648\u0623\u062d\u0648\u0627\u0644_\u0627\u0644\u0645\u0633\u0644\u0645\u064a\u0646",
                    "\u0627\u0644\u062c\u0648\u0627\u0645\u0639_\u0648\u0627\u0644\u0645\u062c\u0644\u0627\u062a_\u0648\u0646\u062d\u0648\u0647\u0627",
                    "\u0627\u0644\u0623\u0634\u062e\u0627\u0635", "\u0639\u0644\u0648\u0645_\u0623\u062e\u0631\u0649",
                    "\u0641\u0647\u0627\u0631\u0633_\u0627\u0644\u0643\u062a\u0628_\u0648\u0627\u0644\u0623\u062f\u0644\u0629",
                    "\u0645\u0631\u0642\u0645_\u0622\u0644\u06cc\u0627"});

    // ---- Lookup --------------------------------------------------------

    static final Lib[] ALL = {MAIN, SUNNI};

    /**
     * Any id other than 1, including unknown ones, falls back to MAIN rather than returning null.
     */
    static Lib byId(int id) { return id == 1 ? SUNNI : MAIN; }

    /** Match a URL to its library by host. */
    static Lib of(String url) {
        if (url == null) return null;
        Uri u = Uri.parse(url);
        String host = u.getHost();
        if (host == null) return null;
        host = host.toLowerCase();
        if (host.startsWith("www.")) host = host.substring(4);
        // Returns null for a null URL, a URL without a host, or a host matching neither library,
        // so callers must handle null.
        for (Lib l : ALL) if (host.equals(l.host)) return l;
        return null;
    }

    // ---- URL building --------------------------------------------------

    String url(String path) {
        // Only one leading slash is dropped, so url("/all") and url("all") both give base +
        // "/all".
        if (path.startsWith("/")) path = path.substring(1);
        return base + "/" + path;
    }

    String all() { return url("all"); }
    String authors() { return url("authors"); }
    String advanced() { return url("advanced-search"); }

    /** The autocomplete endpoint, with the current time appended as a cache-buster. */
    String autocomplete() {
        // Each call returns a different URL because the millisecond value changes, so the response
        // cannot be served from a cache keyed on the URL.
        return url("ajax/search/" + System.currentTimeMillis());
    }

    /** Strip quotes and backslashes, turn slashes and whitespace runs into separators. */
    static String cleanQuery(String q) {
        // Worked example: " a/b  'c' " trims to "a/b  'c'", loses its quotes to give "a/b  c", has
        // its slash turned into a space to give "a b  c", and then collapses each whitespace run
        // to give "a_b_c".
        String s = q.trim();
        s = s.replace("\"", "").replace("'", "").replace("\\", "").replace("/", " ");
        return s.replaceAll("\\s+", "_");
    }

    String search(String query) {
        // The query is cleaned before it is encoded, so "a b" becomes the path segment search/a_b.
        return url("search/" + Uri.encode(cleanQuery(query)));
    }

    /** Search scoped to one book: /search/{bookId}/{query}. */
    String searchInBook(String bookId, String query) {
        return url("search/" + bookId + "/" + Uri.encode(cleanQuery(query)));
    }

    /** Search one category group: /search/{query}?&groupKey={slug}. */
    String searchInGroup(String query, String key) {
        // The group parameter follows the encoded query path: query "a b" with key slug gives
        // search/a_b?&groupKey=slug.
        return search(query) + "?&groupKey=" + Uri.encode(key);
    }

    /**
     * Accepts either a bare id or a path, since url strips a single leading slash.
     */
    String book(String idOrPath) { return url(idOrPath); }

    /** "مجموعة_جديدة" -> display label for a category slug. */
    static String catLabel(String slug) {
        // Underscores become spaces before the lookup, so a slug and its spaced form resolve to
        // the same label.
        return L.cat(slug.replace('_', ' '));
    }
}
