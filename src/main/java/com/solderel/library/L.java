package com.solderel.library;

import android.content.Context;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class L {
    private static String lang = "ar";
    // 0 = ar, 1 = ur, 2 = en, 3 = fa
    private static int idx = 0;

    private static final Map<String, String[]> CATS = new HashMap<>();
    private static final Map<String, String[]> M;

    private L() {}

    static String lang() { return lang; }
    static int index() { return idx; }
    static boolean rtl() { return !"en".equals(lang); }
    static int dir() { return rtl() ? 1 : 0; }
    static boolean en() { return "en".equals(lang); }

    static void set(String value) {
        // Any value other than ur, en or fa, including null, falls back to Arabic, and idx is
        // always derived from the stored lang.
        lang = "ur".equals(value) ? "ur" : "en".equals(value) ? "en" : "fa".equals(value) ? "fa" : "ar";
        idx = lang.equals("ur") ? 1 : lang.equals("en") ? 2 : lang.equals("fa") ? 3 : 0;
    }

    static Context wrap(Context context) {
        Store store = Store.get(context); set(store.lang());
        // This also changes the process-wide default locale.
        Locale locale = new Locale(lang); Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return context.createConfigurationContext(config);
    }

    static String t(String key) {
        String[] values = M.get(key);
        if (values == null) return key;
        // Entries hold only three slots (ar, ur, en), so index 3 has no slot and is looked up
        // separately; it still falls back to Arabic.
        if (idx == 3) {
            String value = Fa.S.get(key);
            return value != null && !value.isEmpty() ? value : values[0];
        }
        String value = values[idx];
        return value == null || value.isEmpty() ? values[0] : value;
    }

    static String f(String key, Object... args) {
        // Locale.US keeps the digits Western even when the default locale is Arabic, Urdu or
        // Persian.
        return String.format(Locale.US, t(key), args);
    }

    static String pos(String volume, String volumeName, String page) {
        return volText(volume, volumeName) + " · " + f("page_n", page);
    }

    static String volText(String volume, String volumeName) {
        if (volumeName == null || volumeName.isEmpty()) volumeName = volume;
        if (volumeName == null) volumeName = "";
        // Volume "0" with a non-numeric name shows the intro label instead of a number.
        if (volumeName.startsWith("المقدم") || ("0".equals(volume) && !volumeName.matches("\\d+"))) return t("intro");
        return f("vol_n", volumeName);
    }

    static String books(int n) { return n == 1 ? t("one_book") : f("n_books", n); }
    static String vols(int n) { return n == 1 ? t("one_vol") : f("n_vols", n); }

    static String norm(String value) {
        if (value == null) return "";
        // Strips diacritics and tatweel and merges letter variants, so spelling differences still
        // find the same category key.
        return value.replace('_', ' ')
            .replaceAll("[\\u064B-\\u0652\\u0670\\u0640]", "")
            .replaceAll("[أإآٱ]", "ا")
            .replace('ة', 'ه').replace('ى', 'ي').replace('ی', 'ي').replace('ک', 'ك')
            .replaceAll("\\s+", " ").trim();
    }

    static String cat(String value) {
        if (value == null) return "";
        String display = value.replace('_', ' ').trim();
        if (idx != 0) {
            if (idx == 3) { String mapped = Fa.CAT.get(norm(display)); if (mapped != null) return mapped; }
            else { String[] values = CATS.get(norm(display)); if (values != null) return values[idx - 1]; }
        }
        return display;
    }

    private static void c(String arabic, String ur, String en) { CATS.put(norm(arabic), new String[]{ur, en}); }
    private static void s(String key, String ar, String ur, String en) { M.put(key, new String[]{ar, ur, en}); }

}
