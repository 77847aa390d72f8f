/*
 * Builds the settings screen as one scrolling column of cards for language, appearance, reading,
 * the AI key, storage and catalog data, and an about section. view() creates the header and the
 * empty column once, and fill() rebuilds every card from the current Store, Catalog, Net and
 * Offline values. fill() runs each time the screen is shown and again after most edits, so each
 * row's subtitle always shows the latest stored value. The item() and toggle() helpers build the
 * tappable rows, and keyDialog() edits the Gemini key.
 */
package com.solderel.library;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/** Settings — theme, reading, language, storage, catalog management, about. */
final class SettingsScreen {

    /**
     * The owning activity, which supplies the palette, the store, the header, dialogs and
     * navigation.
     */
    private final MainActivity a;
    private final Palette p;
    private final Store store;

    /**
     * Built once by view() and returned on later calls.
     */
    private LinearLayout root;
    /**
     * The scrolling content column; fill() empties and refills it.
     */
    private LinearLayout col;

    SettingsScreen(MainActivity a) { this.a = a; this.p = a.P; this.store = a.S; }

    /**
     * Only builds the outer frame; the column stays empty until onShow() calls fill(), so onShow()
     * must follow view().
     */
    View view() {
        if (root != null) return root;
        root = Ui.vbox(a);
        root.addView(a.header(L.t("settings"), null));
        ScrollView sv = new ScrollView(a);
        col = Ui.vbox(a);
        col.setPadding(Ui.dp(a, 14), Ui.dp(a, 4), Ui.dp(a, 14), Ui.dp(a, 28));
        sv.addView(col);
        root.addView(sv, Ui.lp(-1, 0, 1));
        return root;
    }

    /**
     * Refills on every show, so changes made on other screens appear without rebuilding the frame.
     */
    void onShow() { fill(); }

    private void fill() {
        // Clears the old rows first; without this each refill would append a second copy of every
        // section.
        col.removeAllViews();
        // Option labels, indexed by the integer each Store getter returns, for example appTheme[0]
        // for the system theme.
        String[] appTheme = {
            L.t("theme_system"), L.t("theme_light"), L.t("theme_dark")
        };
        String[] readerTheme = {
            L.t("th_auto"), L.t("th_white"), L.t("th_sepia"),
            L.t("theme_dark"), L.t("th_black")
        };
        String[] fonts = {
            L.t("face_naskh"), L.t("face_amiri"), L.t("face_system")
        };

        /* ── الواجهة / Language ── */
        col.addView(Ui.section(a, p, L.t("lang_title")));
        LinearLayout langCard = Ui.card(a, p);
        LinearLayout langRow = Ui.hbox(a);
        langRow.setBackground(Ui.round(p.surface2, Ui.dp(a, 50)));
        langRow.setPadding(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
        // One pill segment per language code; the active one gets the primary background and no
        // click handler, so only the other languages can be chosen.
        for (int i = 0; i < L.CODES.length; i++) {
            final String code = L.CODES[i];
            boolean active = (i == L.index());
            TextView seg = Ui.text(a, L.NATIVE[i], 14, active ? p.onPrimary : p.text, true);
            seg.setSingleLine(true);
            if (i == 2) seg.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            seg.setGravity(Gravity.CENTER);
            seg.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 10));
            if (active) seg.setBackground(Ui.round(p.primary, Ui.dp(a, 50)));
            else Ui.clickable(seg,
                Ui.round(Color.TRANSPARENT, Ui.dp(a, 50)), p.primarySoft, v -> a.setLanguage(code));
            langRow.addView(seg, Ui.lp(0, -2, 1));
        }
        langCard.addView(langRow, Ui.lp(-1, -2));
        TextView langHint = Ui.text(a, L.t("lang_hint"), 12.5f, p.text3, false);
        langHint.setPadding(Ui.dp(a, 4), Ui.dp(a, 10), Ui.dp(a, 4), Ui.dp(a, 2));
        langCard.addView(langHint);
        col.addView(langCard);

        /* ── المظهر ── */
        col.addView(Ui.section(a, p, L.t("appearance")));
        // appTheme[store.theme()] assumes the stored theme is 0, 1 or 2.
        LinearLayout appCard = card();
        appCard.addView(item(R.drawable.ic_moon, L.t("app_theme"), appTheme[store.theme()],
            v -> Ui.dialog(a).setTitle(L.t("app_theme"))
                .setSingleChoiceItems(appTheme, store.theme(), (d, w) -> {
                    d.dismiss();
                    // Recreates the activity only when the choice really changed, because the
                    // palette is read once in the constructor and the screen would keep the old
                    // colors otherwise.
                    if (w != store.theme()) { store.setTheme(w); a.recreate(); }
                }).show()));
        appCard.addView(Ui.divider(a, p));
        appCard.addView(toggle(R.drawable.ic_vibration, L.t("haptics"), store.haptics(),
            on -> { store.setHaptics(on); if (on) Haptic.tap(a); }));
        appCard.addView(Ui.divider(a, p));
        // The stored library id doubles as the dialog's checked index and the argument to
        // Lib.byId, so the libs array below must list libraries in id order.
        appCard.addView(item(R.drawable.ic_apps, L.t("default_lib"), Lib.byId(store.lib()).label(), v -> {
            String[] libs = { Lib.MAIN.label(), Lib.SUNNI.label() };
            Ui.dialog(a).setTitle(L.t("default_lib"))
                .setSingleChoiceItems(libs, store.lib(), (d, w) -> { d.dismiss(); store.setLib(w); fill(); })
                .show();
        }));
        col.addView(appCard);

        /* ── القراءة ── */
        col.addView(Ui.section(a, p, L.t("reading")));
        LinearLayout readCard = card();
        readCard.addView(item(R.drawable.ic_format_size, L.t("font_size"), String.valueOf(store.fontSize()), v -> {
            String[] sizes = new String[15];
            int checked = 0;
            // Offers 15 sizes from 14 to 42 in steps of 2 and checks the last one within 1 of the
            // stored size; a stored 19 matches 18 and 20 and checks 20 (index 3), and a size
            // outside the range leaves index 0 checked.
            for (int i = 0; i < 15; i++) { int s = 14 + i * 2; sizes[i] = String.valueOf(s); if (Math.abs(s - store.fontSize()) <= 1) checked = i; }
            Ui.dialog(a).setTitle(L.t("font_size"))
                .setSingleChoiceItems(sizes, checked, (d, w) -> { d.dismiss(); store.setFontSize(14 + w * 2); fill(); })
                .show();
        }));
        readCard.addView(Ui.divider(a, p));
        readCard.addView(item(R.drawable.ic_font, L.t("font_face"), fonts[store.fontFace()], v ->
            Ui.dialog(a).setTitle(L.t("font_face"))
                .setSingleChoiceItems(fonts, store.fontFace(), (d, w) -> { d.dismiss(); store.setFontFace(w); fill(); })
                .show()));
        readCard.addView(Ui.divider(a, p));
        readCard.addView(item(R.drawable.ic_brush, L.t("reader_color"), readerTheme[store.readerTheme()], v ->
            Ui.dialog(a).setTitle(L.t("reader_color"))
                .setSingleChoiceItems(readerTheme, store.readerTheme(), (d, w) -> { d.dismiss(); store.setReaderTheme(w); fill(); })
                .show()));
        readCard.addView(Ui.divider(a, p));
        readCard.addView(toggle(R.drawable.ic_lightbulb, L.t("keep_screen"), store.keepScreenOn(), store::setKeepScreenOn));
        readCard.addView(Ui.divider(a, p));
        readCard.addView(toggle(Ui.fwdIcon(), L.t("swipe_flip"), store.swipe(), store::setSwipe));
        readCard.addView(Ui.divider(a, p));
        readCard.addView(toggle(R.drawable.ic_volume, L.t("volume_flip"), store.volumeKeys(), store::setVolumeKeys));
        readCard.addView(Ui.divider(a, p));
        readCard.addView(toggle(R.drawable.ic_download, L.t("prefetch"), store.prefetch(), store::setPrefetch));
        col.addView(readCard);

        /* ── الذكاء الاصطناعي ── */
        col.addView(Ui.section(a, p, L.t("ai_section")));
        LinearLayout aiCard = card();
        // The key row shows a masked tail of the saved key, or the built-in label when none is
        // saved.
        boolean hasKey = !store.geminiKey().isEmpty();
        aiCard.addView(item(R.drawable.ic_translate, L.t("gemini_key"),
            hasKey ? L.t("gemini_key_set") + " · ••••" + tail(store.geminiKey())
                   : L.t("gemini_key_builtin"),
            v -> keyDialog()));
        col.addView(aiCard);

        /* ── البيانات والتخزين ── */
        col.addView(Ui.section(a, p, L.t("storage")));
        LinearLayout dataCard = card();
        // Shows the cached page count and size; confirming the delete clears the cache, then
        // refills so the row reads the new totals.
        dataCard.addView(item(R.drawable.ic_cloud_off, L.t("offline_pages"),
            L.f("pages_n", Net.cacheCount()) + " · " + Net.human(Net.cacheSize()), v ->
                Ui.dialog(a).setMessage(L.t("confirm_clear_cache"))
                    .setPositiveButton(L.t("delete"), (d, w) -> {
                        Net.clearCache(); fill(); Ui.toast(a, L.t("deleted"));
                    }).setNegativeButton(L.t("cancel"), null).show()));
        dataCard.addView(Ui.divider(a, p));

        dataCard.addView(item(R.drawable.ic_apps, L.t("catalog_t"),
            catalogValue(), v -> {
            // Blocks a second refresh while one is running and only shows the in-progress toast.
            if (Catalog.syncing()) {
                Ui.toast(a, L.t("catalog_updating")); return;
            }
            Ui.dialog(a).setMessage(L.t("catalog_confirm"))
                .setPositiveButton(L.t("catalog_update_btn"), (d, w) -> {
                    Ui.toast(a, L.t("catalog_updating"));
                    // The callback refills with the result, and the fill() right after the call
                    // redraws the row while the refresh is still running.
                    Catalog.refresh(a, ok -> {
                        Ui.toast(a, L.t(ok ? "catalog_updated" : "catalog_failed"));
                        fill();
                    });
                    fill();
                }).setNegativeButton(L.t("cancel"), null).show();
        }));
        dataCard.addView(Ui.divider(a, p));
        dataCard.addView(item(R.drawable.ic_offline, L.t("offline_books"),
            L.f("offline_books_v", Offline.all().size(), Net.human(Offline.totalBytes())), v -> {
            // Writes the saved tab index before selecting screen 2, so the value is in place when
            // that screen is shown.
            a.saved.tab = 3; a.select(2);
        }));
        dataCard.addView(Ui.divider(a, p));
        // Passing null as the value leaves these action rows without a subtitle line.
        dataCard.addView(item(R.drawable.ic_history, L.t("clear_history_t"), null, v ->
            Ui.dialog(a).setMessage(L.t("confirm_clear_history_s"))
                .setPositiveButton(L.t("clear"), (d, w) -> {
                    store.clearHistory(); Ui.toast(a, L.t("cleared"));
                }).setNegativeButton(L.t("cancel"), null).show()));
        dataCard.addView(Ui.divider(a, p));
        // Unlike history, recent searches are cleared at once with no confirmation dialog.
        dataCard.addView(item(R.drawable.ic_search, L.t("clear_searches"), null, v -> {
            store.clearRecentSearches(); Ui.toast(a, L.t("cleared"));
        }));
        col.addView(dataCard);

        /* ── عن التطبيق ── */
        col.addView(Ui.section(a, p, L.t("about")));
        LinearLayout aboutCard = card();
        aboutCard.setGravity(Gravity.CENTER_HORIZONTAL);
        aboutCard.setPadding(Ui.dp(a, 16), Ui.dp(a, 18), Ui.dp(a, 16), Ui.dp(a, 18));

        ImageView icon = new ImageView(a);
        icon.setImageResource(R.drawable.page_logo);
        icon.setAdjustViewBounds(true);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconLp = Ui.lp(Ui.dp(a, 152), Ui.dp(a, 120));
        iconLp.bottomMargin = Ui.dp(a, 4); iconLp.gravity = Gravity.CENTER_HORIZONTAL;
        aboutCard.addView(icon, iconLp);

        TextView titleView = Ui.text(a, L.t("app_name"), 22, p.text, true);
        titleView.setTypeface(Ui.arabicFace(a), Typeface.BOLD); titleView.setTypeface(Ui.amiri(a), Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER); titleView.setPadding(0, Ui.dp(a, 10), 0, 0);
        aboutCard.addView(titleView, Ui.lp(-1, -2));
        String ver = "2.0";
        // If the package lookup throws, the label keeps the fallback version string.
        try { ver = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; } catch (Exception ignored) {}
        TextView versionView = Ui.text(a, L.f("version", ver), 13, p.text3, false);
        versionView.setGravity(Gravity.CENTER); aboutCard.addView(versionView, Ui.lp(-1, -2));
        TextView aboutView = Ui.text(a, L.t("about_text"), 14, p.text2, false);
        aboutView.setGravity(Gravity.CENTER); aboutView.setPadding(0, Ui.dp(a, 10), 0, 0);
        aboutCard.addView(aboutView, Ui.lp(-1, -2));
        TextView brandView = Ui.text(a, "Sample Channel · " + L.t("brand_tagline"), 13, p.gold, true);
        brandView.setGravity(Gravity.CENTER); brandView.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 4));
        aboutCard.addView(brandView, Ui.lp(-1, -2));
        aboutCard.addView(Ui.button(a, p, L.t("watch_live"), R.drawable.ic_live_tv, true, v -> Live.open(a)),
            Ui.lpm(a, -1, -2, 0, 12, 0, 0));
        aboutCard.addView(Ui.button(a, p, L.t("visit_site") + " · channel.example", R.drawable.ic_public, false, v -> Ui.openExternal(a, "https://channel.example/")),
            Ui.lpm(a, -1, -2, 0, 8, 0, 0));
        TextView dev = Ui.text(a, L.t("app_developer"), 12, p.text3, false);
        dev.setGravity(Gravity.CENTER); dev.setAlpha(0.85f);
        dev.setPadding(0, Ui.dp(a, 14), 0, Ui.dp(a, 2));
        aboutCard.addView(dev, Ui.lp(-1, -2));
        col.addView(aboutCard);
    }

    /**
     * Returns the last four characters, such as "efgh" for "abcdefgh", or the whole string when it
     * has four or fewer, such as "abc".
     */
    private static String tail(String s) { return s.length() > 4 ? s.substring(s.length() - 4) : s; }

    /** Dialog for entering the reader's own Gemini API key, with a link to obtain one. */
    private void keyDialog() {
        // Builds the help text, a link to the key page and a single-line left-to-right input
        // prefilled with the current key.
        LinearLayout box = Ui.vbox(a);
        box.setPadding(Ui.dp(a, 22), Ui.dp(a, 6), Ui.dp(a, 22), 0);
        TextView help = Ui.text(a, L.t("gemini_key_help"), 13.5f, p.text2, false);
        help.setLineSpacing(0, 1.25f);
        box.addView(help);
        TextView link = Ui.text(a, "↗ " + L.t("gemini_key_get") +
            " · aistudio.google.com", 14, p.primary, true);
        link.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 10));
        link.setOnClickListener(v -> Ui.openExternal(a, "https://aistudio.google.com/apikey"));
        box.addView(link);
        EditText key = Ui.input(a, p, L.t("gemini_key_hint"));
        key.setSingleLine(true);
        key.setTextDirection(View.TEXT_DIRECTION_LTR);
        key.setText(store.geminiKey());
        box.addView(key);

        AlertDialog.Builder b = Ui.dialog(a).setTitle(L.t("gemini_key"))
            .setView(box).setPositiveButton(L.t("save"), (d, w) -> {
                // Strips every whitespace character, including inner ones, so " ab c " is saved as
                // "abc"; an input of only spaces saves an empty key, which counts as removal.
                String k = key.getText().toString().replaceAll("\\s+", "");
                store.setGeminiKey(k);
                Ui.toast(a, L.t(k.isEmpty() ? "gemini_key_removed" : "gemini_key_saved"));
                fill();
            }).setNegativeButton(L.t("cancel"), null);
        // The neutral remove button is offered only when a key is already stored.
        if (!store.geminiKey().isEmpty()) {
            b.setNeutralButton(L.t("gemini_key_remove"), (d, w) -> {
                store.setGeminiKey(""); Ui.toast(a, L.t("gemini_key_removed")); fill();
            });
        }
        b.show();
    }

    /**
     * Shows the updating label during a sync; otherwise shows the book count and the newer of the
     * two catalog timestamps.
     */
    private String catalogValue() {
        if (Catalog.syncing()) return L.t("catalog_updating");
        long newest = Math.max(Catalog.updated(0), Catalog.updated(1));
        // A newest value of zero or less is shown as a dash; other values are formatted as a
        // medium date in the current app language.
        String when = newest <= 0 ? "—" :
            DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale(L.lang())).format(new Date(newest));
        return L.f("catalog_v", String.valueOf(Catalog.bookCount()), when);
    }

    /**
     * Cards get no horizontal padding, since each row sets its own insets and the dividers run
     * edge to edge.
     */
    private LinearLayout card() {
        LinearLayout c = Ui.card(a, p); c.setPadding(0, Ui.dp(a, 2), 0, Ui.dp(a, 2)); return c;
    }

    /**
     * Builds an icon, title and optional subtitle row; the text column takes the remaining width,
     * and the whole row is the tap target.
     */
    private View item(int icon, String title, String value, View.OnClickListener click) {
        LinearLayout row = Ui.hbox(a);
        row.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
        row.addView(Ui.iconTile(a, icon, p.primary, p.primarySoft, 36, 18));
        LinearLayout col = Ui.vbox(a); col.setPadding(Ui.dp(a, 12), 0, 0, 0);
        col.addView(Ui.text(a, title, 15, p.text, false));
        if (value != null) col.addView(Ui.text(a, value, 12.5f, p.text3, false));
        row.addView(col, Ui.lp(0, -2, 1));
        Ui.clickable(row, null, p.primarySoft, click);
        return row;
    }

    /**
     * Builds a row whose switch writes its state through the Setter.
     */
    private View toggle(int icon, String title, boolean on, Setter s) {
        LinearLayout row = Ui.hbox(a);
        row.setPadding(Ui.dp(a, 14), Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8));
        row.addView(Ui.iconTile(a, icon, p.primary, p.primarySoft, 36, 18));
        TextView t = Ui.text(a, title, 15, p.text, false);
        t.setPaddingRelative(Ui.dp(a, 12), 0, Ui.dp(a, 8), 0);
        row.addView(t, Ui.lp(0, -2, 1));
        Switch sw = new Switch(a);
        // Sets the initial state before attaching the listener, so building the row does not call
        // the setter.
        sw.setChecked(on);
        sw.setOnCheckedChangeListener((b, c) -> s.set(c));
        row.addView(sw);
        // Tapping anywhere on the row toggles the switch, which fires the checked-change listener,
        // so row taps and switch taps both reach the setter the same way.
        Ui.clickable(row, null, p.primarySoft, v -> sw.toggle());
        return row;
    }

    /**
     * Receives the new switch state; method references such as store::setSwipe fit it directly.
     */
    interface Setter { void set(boolean on); }
}
