package com.solderel.library;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persistent state in SharedPreferences: favorites, history, last read, settings. */
final class Store {

    static final class Item {
        String kind, url, title, sub;
        long time;

        // Reading position within a book (volume, volume label, page); set via pos().
        String v, vl, p;

        Item() {}

        Item(String kind, String url, String title, String sub) {
            this.kind = kind; this.url = url; this.title = title; this.sub = sub;
            this.time = System.currentTimeMillis();
        }

        JSONObject json() {
            JSONObject o = new JSONObject();
            try {
                o.put("k", kind); o.put("u", url); o.put("t", title);
                o.put("s", sub == null ? "" : sub); o.put("m", time);
                if (p != null) {
                    o.put("v", v);
                    o.put("vl", vl != null ? vl : "");
                    o.put("p", p);
                }
            } catch (Exception ignored) {}
            return o;
        }

        Item pos(String volumeId, String volumeLabel, String page) {
            this.v = volumeId; this.vl = volumeLabel; this.p = page;
            return this;
        }

        /** Localized position text for a positioned item, else the static sub. */
        String subtitle() {
            return p != null ? L.pos(v, vl, p) : (sub != null ? sub : "");
        }

        static Item from(JSONObject o) {
            Item it = new Item();
            it.kind = o.optString("k", "page"); it.url = o.optString("u"); it.title = o.optString("t");
            it.sub = o.optString("s"); it.time = o.optLong("m");
            if (o.has("p")) {
                it.v = o.optString("v"); it.vl = o.optString("vl"); it.p = o.optString("p");
            }
            return it;
        }
    }

    private static Store INST;
    private final SharedPreferences p;

    private Store(Context c) {
        p = c.getApplicationContext().getSharedPreferences("wilayah", Context.MODE_PRIVATE);
    }

    static synchronized Store get(Context c) {
        if (INST == null) INST = new Store(c);
        return INST;
    }

    String lang() { return p.getString("lang", "ar"); }

    void setLang(String code) { p.edit().putString("lang", code).commit(); }

    int theme() { return p.getInt("theme", 2); }

    void setTheme(int t) { p.edit().putInt("theme", t).apply(); }

    // Selected library index.
    int lib() { return p.getInt("lib", 0); }

    void setLib(int l) { p.edit().putInt("lib", l).apply(); }

    // ── Reader settings ──

    int fontSize() { return p.getInt("fsize", 20); }

    void setFontSize(int s) { p.edit().putInt("fsize", Math.max(13, Math.min(40, s))).apply(); }

    int fontFace() { return p.getInt("fface", 0); }

    void setFontFace(int i) { p.edit().putInt("fface", i).apply(); }

    int readerTheme() { return p.getInt("rtheme", 0); }

    void setReaderTheme(int t) { p.edit().putInt("rtheme", t).apply(); }

    float lineHeight() { return p.getFloat("lh", 2.0f); }

    void setLineHeight(float v) { p.edit().putFloat("lh", v).apply(); }

    boolean justify() { return p.getBoolean("justify", true); }

    void setJustify(boolean v) { p.edit().putBoolean("justify", v).apply(); }

    boolean keepScreenOn() { return p.getBoolean("keepon", true); }

    void setKeepScreenOn(boolean v) { p.edit().putBoolean("keepon", v).apply(); }

    // XOR-encoded built-in Gemini key (placeholder values), decoded at runtime:
    //   each value XOR ((i*37+11) % 251).
    private static final int[] SK = { /* ENCODED_GEMINI_KEY */ };

    static String builtinKey() {
        char[] out = new char[SK.length];
        for (int i = 0; i < SK.length; i++) out[i] = (char) (SK[i] ^ ((i * 37 + 11) % 251));
        return new String(out);
    }

    /** The key actually used: the user's own if set, else the built-in fallback. */
    String geminiKeyEffective() {
        String k = geminiKey();
        return k.isEmpty() ? builtinKey() : k;
    }

    // The user's own Gemini key. Empty means the built-in key is used.
    String geminiKey() { return p.getString("gemkey", "").trim(); }

    void setGeminiKey(String k) { p.edit().putString("gemkey", k == null ? "" : k.trim()).remove("gemmodel").apply(); }

    // Remembered Gemini model; cleared whenever the key changes.
    String geminiModel() { return p.getString("gemmodel", ""); }

    void setGeminiModel(String m) { p.edit().putString("gemmodel", m).apply(); }

    boolean urduMode() { return p.getBoolean("urdumode", false); }

    void setUrduMode(boolean v) { p.edit().putBoolean("urdumode", v).apply(); }

    // Post translation language: "ur" or "en".
    String trLang() { return p.getString("trlang", "ur"); }

    void setTrLang(String v) { p.edit().putString("trlang", "en".equals(v) ? "en" : "ur").apply(); }

    // Which edge the floating action button docks to and how far down it sits.
    // Y is a 0..1 fraction, clamped on save.
    boolean fabLeft(boolean dflt) { return p.getBoolean("fab_left", dflt); }

    float fabY() { return p.getFloat("fab_y", 1.0f); }

    void setFabPos(boolean left, float yFrac) {
        p.edit().putBoolean("fab_left", left).putFloat("fab_y", Math.max(0f, Math.min(1f, yFrac))).apply();
    }

    // Gesture settings: haptic feedback, volume keys and swipe navigation.
    boolean haptics() { return p.getBoolean("haptics", true); }
    void setHaptics(boolean v) { p.edit().putBoolean("haptics", v).apply(); }
    boolean volumeKeys() { return p.getBoolean("volkeys", false); }
    void setVolumeKeys(boolean v) { p.edit().putBoolean("volkeys", v).apply(); }
    boolean swipe() { return p.getBoolean("swipe", true); }
    void setSwipe(boolean v) { p.edit().putBoolean("swipe", v).apply(); }

    // Meaning lookup settings: open on hold, and background prefetch.
    boolean meaningOnHold() { return p.getBoolean("meaning_hold", true); }
    void setMeaningOnHold(boolean v) { p.edit().putBoolean("meaning_hold", v).apply(); }
    boolean prefetch() { return p.getBoolean("prefetch", true); }
    void setPrefetch(boolean v) { p.edit().putBoolean("prefetch", v).apply(); }

    /** Raw string by key, for simple cached values. */
    String str(String key) { return p.getString(key, null); }

    void putStr(String key, String val) { p.edit().putString(key, val).apply(); }

    // ── Lists ──

    private List<Item> list(String key) {
        List<Item> r = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(p.getString(key, "[]"));
            for (int i = 0; i < a.length(); i++) r.add(Item.from(a.getJSONObject(i)));
        } catch (Exception ignored) {}
        return r;
    }

    private void putList(String key, List<Item> items) {
        JSONArray a = new JSONArray();
        for (Item it : items) a.put(it.json());
        p.edit().putString(key, a.toString()).apply();
    }

    // Favorites
    List<Item> saved() { return list("saved"); }

    List<Item> saved(String kind) {
        List<Item> all = saved();
        List<Item> r = new ArrayList<>();
        for (Item i : all) if (kind.equals(i.kind)) r.add(i);
        return r;
    }

    boolean isSaved(String url) {
        String k = Net.key(url);
        for (Item i : saved()) if (Net.key(i.url).equals(k)) return true;
        return false;
    }

    boolean toggleSaved(Item it) {
        List<Item> all = saved();
        String k = Net.key(it.url);
        for (int i = 0; i < all.size(); i++) {
            if (Net.key(all.get(i).url).equals(k)) { all.remove(i); putList("saved", all); return false; }
        }
        all.add(0, it);
        putList("saved", all);
        return true;
    }

    void removeSaved(String url) {
        List<Item> all = saved();
        String k = Net.key(url);
        for (int i = all.size() - 1; i >= 0; i--)
            if (Net.key(all.get(i).url).equals(k)) all.remove(i);
        putList("saved", all);
    }

    // History (deduped, newest first, capped)
    List<Item> history() { return list("history"); }

    void addHistory(Item it) {
        List<Item> all = history();
        for (int i = all.size() - 1; i >= 0; i--) {
            Item h = all.get(i);
            if (h.url.equals(it.url) || (h.title != null && h.title.equals(it.title) && "book".equals(it.kind)))
                all.remove(i);
        }
        all.add(0, it);
        while (all.size() > 150) all.remove(all.size() - 1);
        putList("history", all);
    }

    void clearHistory() { putList("history", new ArrayList<>()); }

    // Recent searches (newest first, deduped, capped)
    List<String> recentSearches() {
        List<String> r = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(p.getString("recent", "[]"));
            for (int i = 0; i < a.length(); i++) r.add(a.getString(i));
        } catch (Exception ignored) {}
        return r;
    }

    void addRecentSearch(String q) {
        List<String> all = recentSearches();
        all.remove(q);
        all.add(0, q);
        while (all.size() > 12) all.remove(all.size() - 1);
        p.edit().putString("recent", new JSONArray(all).toString()).apply();
    }

    void clearRecentSearches() { p.edit().remove("recent").apply(); }

    // Last read
    Item lastRead() {
        String s = p.getString("last", null);
        if (s == null) return null;
        try { return Item.from(new JSONObject(s)); } catch (Exception e) { return null; }
    }

    void setLastRead(Item it) { p.edit().putString("last", it.json().toString()).apply(); }

    // ── Per-book reading position ──
    // Stored per book under its base key, apart from the last-read and history lists.

    String bookPos(String baseUrl) { return p.getString("pos_" + baseUrl, null); }

    /** Subtitle for a book's saved position, built in the current language
     *  (falls back to the stored text when it is not in the three-part form). */
    String bookPosLabel(String baseUrl) {
        String v = p.getString("posl_" + baseUrl, null);
        if (v == null) return "";
        String[] parts = v.split("\u0001", -1);
        return parts.length == 3 ? L.pos(parts[0], parts[1], parts[2]) : v;
    }

    void setBookPos(String baseUrl, String volumeUrl, String volumeId, String volumeLabel, String page) {
        p.edit().putString("pos_" + baseUrl, volumeUrl)
                .putString("posl_" + baseUrl, volumeId + "\u0001" + volumeLabel + "\u0001" + page)
                .apply();
    }
}
