/*
 * Builds the home tab as one scrolling column and rebuilds all of its content from scratch on each
 * refresh. Stats and categories come from strings cached in the store under keys ending in the
 * current library's id, with the library's built-in values as fallback. The fetch method downloads
 * the library's homepage, writes any changed values back to those same keys, then triggers a
 * refresh, so the screen first shows cached data and then updates. The fetching flag lets only one
 * download run at a time. Switching library from the header saves the new id, rebuilds the screen
 * and starts a fetch.
 */
package com.solderel.library;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Home tab: brand header with language and library switchers, the live card,
 * library stats, quick access, recently opened books and the category grid.
 */
final class HomeScreen {

    /** Rotating accent tints for cards. */
    private static final int[] TILE = {
            0xFF0E7A57, 0xFF2E6FA8, 0xFFB7842A, 0xFF7A4FA3,
            0xFFB5475C, 0xFF1F8C8C, 0xFF5E7D2E, 0xFF9C5B2E
    };
    /**
     * Same length as TILE (eight each), so in the category grid a cell's tint and icon advance
     * together and repeat every eight cells.
     */
    private static final int[] ICONS = {
            R.drawable.ic_book, R.drawable.ic_star, R.drawable.ic_lightbulb,
            R.drawable.ic_volume, R.drawable.ic_public, R.drawable.ic_history,
            R.drawable.ic_toc, R.drawable.ic_apps
    };

    /**
     * Kept for the activity's lifetime; p and st are read from it once in the constructor.
     */
    private final MainActivity a;
    private final Palette p;
    private final Store st;

    /**
     * Created lazily by view() and reused, so refresh() only swaps the children of col and never
     * rebuilds the scroll container.
     */
    private ScrollView root;
    private LinearLayout col;
    /**
     * True while a homepage download is in flight; cleared in both of fetch()'s callbacks.
     */
    private boolean fetching;

    HomeScreen(MainActivity a) {
        this.a = a; this.p = a.P; this.st = a.S;
    }

    /**
     * Builds the container on the first call and returns the same instance afterwards.
     */
    View view() {
        if (root == null) {
            root = new ScrollView(a);
            root.setFillViewport(true);
            col = Ui.vbox(a);
            root.addView(col);
        }
        return root;
    }

    /**
     * Draws cached data at once, then asks for fresh data, which may cause a second refresh when
     * it arrives.
     */
    void onShow() { refresh(); fetch(); }

    /**
     * Reads the stored library id on every call, so after setLib() every caller sees the new
     * library.
     */
    Lib lib() { return Lib.byId(st.lib()); }

    void refresh() {
        // Lets refresh() run before view() has been called.
        if (col == null) view();
        // Every section is rebuilt, so nothing built by an earlier refresh survives it.
        col.removeAllViews();
        Lib lib = lib();
        col.addView(header(lib));

        LinearLayout body = Ui.vbox(a);
        body.setPadding(Ui.dp(a, 14), Ui.dp(a, 14), Ui.dp(a, 14), Ui.dp(a, 24));
        col.addView(body);

        body.addView(liveCard(), Ui.lpm(a, -1, -2, 0, 0, 0, 14));

        // Always two entries: a cached "books|vols" pair or the library fallbacks.
        String[] stats = stats(lib);
        LinearLayout row = Ui.hbox(a);
        row.addView(stat(stats[0], L.t("books_unit")), Ui.lp(0, -2, 1f));
        // Fixed 10dp gap between the two equally weighted stat cards.
        row.addView(new View(a), Ui.lp(Ui.dp(a, 10), 1));
        row.addView(stat(stats[1], L.t("vols_unit")), Ui.lp(0, -2, 1f));
        body.addView(row);

        // Continue where you left off.
        Store.Item last = st.lastRead();
        // The section is left out entirely when the store has no last-read item.
        if (last != null) {
            body.addView(Ui.section(a, p, L.t("continue_section")));
            LinearLayout cont = Ui.hbox(a);
            cont.setPadding(Ui.dp(a, 14), Ui.dp(a, 14), Ui.dp(a, 14), Ui.dp(a, 14));
            cont.addView(Ui.iconTile(a, R.drawable.ic_history, p.onPrimary, p.primary, 46, 14));
            LinearLayout t = Ui.vbox(a);
            t.setPaddingRelative(Ui.dp(a, 12), 0, Ui.dp(a, 8), 0);
            t.addView(Ui.lines(Ui.text(a, last.title, 15.5f, p.text, true), 2));
            t.addView(Ui.lines(Ui.text(a, last.subtitle(), 13, p.text2, false), 1));
            cont.addView(t, Ui.lp(0, -2, 1f));
            cont.addView(Ui.icon(a, Ui.fwdIcon(), p.text3, 22));
            // The click opens the reader directly with the item's URL and title rather than going
            // through Router.
            Ui.clickable(cont,
                    Ui.round(p.surface, Ui.dp(a, 18), p.stroke, 1), p.primarySoft,
                    v -> {
                        Intent it = new Intent(a, ReaderActivity.class);
                        it.putExtra(Router.EXTRA_URL, last.url);
                        it.putExtra(Router.EXTRA_TITLE, last.title);
                        a.startActivity(it);
                    });
            body.addView(cont);
        }

        body.addView(Ui.section(a, p, L.t("quick_access")));
        LinearLayout qr = Ui.hbox(a);
        qr.addView(quick(R.drawable.ic_apps, L.t("all_books"),
                v -> Router.open(a, lib.all(), L.t("all_books"))),
                Ui.lp(0, -2, 1f));
        qr.addView(quick(R.drawable.ic_person, L.t("authors"),
                v -> Router.open(a, lib.authors(), L.t("authors"))),
                Ui.lp(0, -2, 1f));
        qr.addView(quick(R.drawable.ic_tune, L.t("adv_short"), v -> {
            Intent it = new Intent(a, AdvancedSearchActivity.class);
            it.putExtra("lib", lib.id);
            a.startActivity(it);
        }), Ui.lp(0, -2, 1f));
        // Passes the activity a fixed tab index instead of opening a new screen.
        qr.addView(quick(R.drawable.ic_bookmark, L.t("saved"), v -> a.select(2)),
                Ui.lp(0, -2, 1f));
        body.addView(qr);

        // Recently opened books of the current library, at most eight.
        java.util.List<Store.Item> recent = new java.util.ArrayList<>();
        // Scans history in stored order, keeping only book entries whose URL belongs to the
        // current library, and stops as soon as eight are found.
        for (Store.Item x : st.history()) {
            if ("book".equals(x.kind) && Lib.of(x.url) == lib) {
                recent.add(x);
                if (recent.size() >= 8) break;
            }
        }
        if (!recent.isEmpty()) {
            body.addView(Ui.section(a, p, L.t("recent_books")));
            HorizontalScrollView hs = new HorizontalScrollView(a);
            hs.setHorizontalScrollBarEnabled(false);
            hs.setLayoutDirection(L.dir());
            LinearLayout hr = Ui.hbox(a);
            int i = 0;
            // The card index cycles the tints, so a ninth card would reuse the first colour; the
            // cap of eight means each card here gets a different one.
            for (Store.Item x : recent)
                hr.addView(bookCard(x, TILE[i++ % TILE.length]),
                        Ui.lpm(a, Ui.dp(a, 128), -2, 0, 0, 10, 0));
            hs.addView(hr);
            body.addView(hs);
        }

        body.addView(Ui.section(a, p, L.t("sections")));
        // Two-column grid of category cells.
        GridLayout grid = new GridLayout(a);
        // Cells fill row by row in two columns, so the third category starts the second row.
        grid.setColumnCount(2);
        grid.setLayoutDirection(L.dir());
        List<String[]> cats = cats(lib);
        for (int i = 0; i < cats.size(); i++) {
            String[] c = cats.get(i);
            // The cached label goes through L.cat before display, while the URL is used as stored.
            View v = catCell(L.cat(c[0]), c[1], TILE[i % TILE.length],
                    ICONS[i % ICONS.length]);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            // Zero width plus the column weight of 1f shares the row equally between the two
            // columns instead of sizing each cell to its label.
            lp.width = 0;
            lp.setMargins(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
            grid.addView(v, lp);
        }
        body.addView(grid, Ui.lp(-1, -2));

        // Footer line joining the app name and the current library's label.
        TextView ft = Ui.text(a, L.t("app_name") + " · " + lib.label()
                + " · Meridian Channel", 12.5f, p.text3, false);
        ft.setGravity(Gravity.CENTER);
        ft.setPadding(0, Ui.dp(a, 22), 0, 0);
        body.addView(ft, Ui.lp(-1, -2));
    }

    // ---------------------------------------------------------------- header

    private View header(final Lib lib) {
        // Built again on every refresh, so the highlighted library pill always matches the stored
        // library.
        LinearLayout h = Ui.vbox(a);
        h.setBackground(Ui.headerBg(a, p, 0));
        h.setPadding(Ui.dp(a, 18), Ui.dp(a, 14), Ui.dp(a, 18), Ui.dp(a, 22));

        // Language toggle · spacer · live link
        LinearLayout top = Ui.hbox(a);
        TextView lang = Ui.text(a, L.NATIVE[L.index()],
                13, 0xFFFFFFFF, true);
        // mutate() gives this drawable its own state, so the white colour filter does not also
        // tint other views that use the same resource.
        Drawable g = a.getResources().getDrawable(R.drawable.ic_public).mutate();
        g.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        // Explicit bounds are needed because setCompoundDrawablesRelative draws the drawable at
        // the bounds already set on it.
        g.setBounds(0, 0, Ui.dp(a, 16), Ui.dp(a, 16));
        lang.setCompoundDrawablesRelative(g, null, null, null);
        lang.setCompoundDrawablePadding(Ui.dp(a, 6));
        lang.setPadding(Ui.dp(a, 12), Ui.dp(a, 5), Ui.dp(a, 12), Ui.dp(a, 6));
        Ui.clickable(lang, Ui.round(0x26FFFFFF, Ui.dp(a, 50)), 0x33FFFFFF,
                v -> a.chooseLanguage());
        top.addView(lang);
        // Weighted empty view that pushes the live link to the far end of the row.
        top.addView(new View(a), Ui.lp(0, 1, 1f));
        TextView live = Ui.text(a, "●  " + L.t("live") + " · Meridian Channel", 12.5f,
                0xFFFFFFFF, true);
        live.setPadding(Ui.dp(a, 12), Ui.dp(a, 5), Ui.dp(a, 12), Ui.dp(a, 6));
        Ui.clickable(live, Ui.round(0xFFD32F2F, Ui.dp(a, 50)), 0x33FFFFFF,
                v -> Live.open(a));
        top.addView(live);
        h.addView(top);

        // Brand row
        LinearLayout brand = Ui.hbox(a);
        brand.setPadding(0, Ui.dp(a, 14), 0, 0);
        ImageView logo = new ImageView(a);
        logo.setImageResource(R.drawable.page_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.addView(logo, Ui.lp(Ui.dp(a, 100), Ui.dp(a, 79)));

        LinearLayout names = Ui.vbox(a);
        names.setPaddingRelative(Ui.dp(a, 16), 0, Ui.dp(a, 4), 0);
        TextView title = Ui.text(a, L.t("app_name"), 25, 0xFFFFFFFF, true);
        title.setTypeface(Ui.arabicFace(a), Typeface.BOLD);
        title.setTypeface(Ui.amiri(a), Typeface.BOLD);
        names.addView(title);
        names.addView(Ui.text(a, L.t("brand_by"), 12.5f, p.gold, true));
        names.addView(Ui.lines(Ui.text(a, L.t("home_tagline"), 13,
                0xCCFFFFFF, false), 2));
        brand.addView(names, Ui.lp(0, -2, 1f));
        h.addView(brand);

        // Search row
        LinearLayout search = Ui.hbox(a);
        search.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
        search.addView(Ui.icon(a, R.drawable.ic_search, p.text3, 22));
        TextView hint = Ui.text(a, L.t("home_search_hint"), 14.5f, p.text3, false);
        hint.setPadding(Ui.dp(a, 10), 0, Ui.dp(a, 10), 0);
        search.addView(hint, Ui.lp(0, -2, 1f));
        Ui.clickable(search, Ui.round(p.surface, Ui.dp(a, 16)), p.primarySoft,
                v -> a.openSearch());
        h.addView(search, Ui.lpm(a, -1, -2, 0, 16, 0, 0));

        // Library switcher
        LinearLayout pills = Ui.hbox(a);
        pills.setBackground(Ui.round(0x26FFFFFF, Ui.dp(a, 50)));
        pills.setPadding(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
        // One equal-width pill per library in Lib.ALL; the current one is matched by id.
        for (final Lib opt : Lib.ALL) {
            boolean on = opt.id == lib.id;
            TextView tab = Ui.text(a, opt.label(), 14, on ? 0xFF1B1204 : 0xFFFFFFFF, true);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 8));
            // The selected pill gets a filled background only and no click handler, so tapping it
            // does nothing.
            if (on) tab.setBackground(Ui.round(p.gold, Ui.dp(a, 50)));
            else Ui.clickable(tab, Ui.round(0x00FFFFFF, Ui.dp(a, 50)), 0x33FFFFFF, v -> {
                // Saves the choice first, because refresh() and fetch() both read the library back
                // from the store through lib().
                st.setLib(opt.id);
                refresh();
                fetch();
            });
            pills.addView(tab, Ui.lp(0, -2, 1f));
        }
        h.addView(pills, Ui.lpm(a, -1, -2, 0, 12, 0, 0));
        return h;
    }

    // ----------------------------------------------------------------- data

    private String[] stats(Lib lib) {
        // Cached as "books|vols", for example "1200|3400".
        String raw = st.str("stats_" + lib.id);
        // With limit 2 the result always has two elements once a bar is present: "1200|3400" gives
        // ["1200", "3400"], and "1200|" gives ["1200", ""].
        if (raw != null && raw.contains("|")) return raw.split("\\|", 2);
        // Used when nothing is cached or the cached value has no bar.
        return new String[]{lib.booksFallback, lib.volsFallback};
    }

    /**
     * Each returned entry is a pair of label and URL.
     */
    private java.util.List<String[]> cats(Lib lib) {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        String raw = st.str("cats_" + lib.id);
        if (raw != null) {
            try {
                // The cache is a JSON array of two-element arrays, as written by fetch().
                org.json.JSONArray arr = new org.json.JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    org.json.JSONArray e = arr.getJSONArray(i);
                    out.add(new String[]{e.getString(0), e.getString(1)});
                }
            } catch (Exception e) { out.clear(); }
        }
        // Runs when nothing is cached, when parsing failed (the catch clears any entries already
        // added) or when the cached array was empty. The ids are then shown with underscores as
        // spaces, so "short_stories" becomes "short stories", and their URLs come from lib.url.
        if (out.isEmpty()) for (String id : lib.cats) out.add(new String[]{id.replace('_', ' '), lib.url(id)});
        return out;
    }

    /**
     * Fetches the library homepage's category list and counts in the background,
     * caches them and refreshes the view if they changed.
     */
    private void fetch() {
        // While a fetch is in flight, further calls return at once. Both the success and the error
        // callback clear the flag, so a failed load does not block later fetches, and fetch again
        // when the library shown is no longer the one fetched.
        if (fetching) return;
        // Set before the request starts, so a second tap or onShow during the download returns
        // early.
        fetching = true;
        // Captured once, so the results are stored under the library that was fetched even if the
        // user switches while the request runs.
        final Lib lib = lib();
        Async.run(a, () -> Parse.home(Net.get(lib.base, false).body, lib.base), r -> {
            // Cleared first, so the refresh and the fetch that may follow below are not blocked.
            fetching = false;
            boolean changed = false;
            // A parse with fewer than three categories leaves the cache untouched, so the last
            // good list or the fallback stays in use.
            if (r.categories.size() >= 3) {
                org.json.JSONArray arr = new org.json.JSONArray();
                for (Parse.Link c : r.categories) {
                    org.json.JSONArray e = new org.json.JSONArray();
                    e.put(c.label); e.put(c.url); arr.put(e);
                }
                String raw = arr.toString();
                if (!raw.equals(st.str("cats_" + lib.id))) {
                    st.putStr("cats_" + lib.id, raw);
                    changed = true;
                }
            }
            // Stats are cached only when both parts exist and the book count is not empty.
            if (r.books != null && r.vols != null && !r.books.isEmpty()) {
                String raw = r.books + "|" + r.vols;
                if (!raw.equals(st.str("stats_" + lib.id))) {
                    st.putStr("stats_" + lib.id, raw);
                    changed = true;
                }
            }
            // Refreshes only when a cached value actually changed and the fetched library is still
            // the one shown, so an unchanged response causes no redraw.
            if (changed && lib == lib()) refresh();
            // A library switched to while this fetch ran gets its own fetch now.
            if (lib != lib()) fetch();
        }, err -> { fetching = false; if (lib != lib()) fetch(); });
    }

    // ------------------------------------------------------------- widgets

    private View stat(String value, String label) {
        // Value above its label, both centred inside a card from Ui.card.
        LinearLayout box = Ui.card(a, p);
        box.setGravity(Gravity.CENTER);
        TextView v1 = Ui.text(a, value, 22, p.primary, true);
        v1.setGravity(Gravity.CENTER);
        box.addView(v1, Ui.lp(-1, -2));
        TextView v2 = Ui.text(a, label, 13, p.text2, false);
        v2.setGravity(Gravity.CENTER);
        box.addView(v2, Ui.lp(-1, -2));
        return box;
    }

    private View quick(int icon, String label, View.OnClickListener act) {
        LinearLayout tile = Ui.vbox(a);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(Ui.dp(a, 2), Ui.dp(a, 12), Ui.dp(a, 2), Ui.dp(a, 10));
        // Icon tile with the primary colour on the soft primary background.
        FrameLayout t = Ui.iconTile(a, icon, p.primary, p.primarySoft, 46, 23);
        // The LayoutParams cast is only valid after this addView, which gives the child
        // LinearLayout params.
        tile.addView(t);
        ((LinearLayout.LayoutParams) t.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        TextView tv = Ui.lines(Ui.text(a, label, 12.5f, p.text, false), 1);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, Ui.dp(a, 6), 0, 0);
        tile.addView(tv, Ui.lp(-1, -2));
        // Wrapper whose 3dp side padding spaces out adjacent tiles that share one row by weight.
        LinearLayout wrap = new LinearLayout(a);
        wrap.setPadding(Ui.dp(a, 3), 0, Ui.dp(a, 3), 0);
        Ui.clickable(tile, Ui.round(p.surface, Ui.dp(a, 16), p.stroke, 1),
                p.primarySoft, act);
        wrap.addView(tile, Ui.lp(-1, -2));
        return wrap;
    }

    /** Category cell: tinted icon tile and label; opens the category. */
    private View catCell(String label, String url, int color, int icon) {
        // Icon tile and label side by side; the row opens the category's URL through Router with
        // the same label it shows.
        LinearLayout row = Ui.hbox(a);
        row.setPadding(Ui.dp(a, 12), Ui.dp(a, 13), Ui.dp(a, 12), Ui.dp(a, 13));
        // Keeps the tint's RGB and replaces its alpha, stronger in dark mode: 0xFF0E7A57 becomes
        // 0x330E7A57 when dark and 0x1F0E7A57 otherwise.
        int soft = p.dark ? (0x33000000 | (color & 0x00FFFFFF)) : (0x1F000000 | (color & 0x00FFFFFF));
        row.addView(Ui.iconTile(a, icon, p.dark ? 0xFFFFFFFF : color, soft, 38, 12));
        TextView tv = Ui.lines(Ui.text(a, label, 14.5f, p.text, true), 2);
        tv.setPaddingRelative(Ui.dp(a, 10), 0, Ui.dp(a, 4), 0);
        row.addView(tv, Ui.lp(0, -2, 1f));
        Ui.clickable(row, Ui.round(p.surface, Ui.dp(a, 16), p.stroke, 1),
                p.primarySoft, v -> Router.open(a, url, label));
        return row;
    }

    /** A vertical "cover" card for the recently-opened books shelf. */
    private View bookCard(final Store.Item item, int color) {
        LinearLayout card = Ui.vbox(a);
        card.setPadding(Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12));

        FrameLayout cover = new FrameLayout(a);
        // & binds tighter than |, so the end colour is the tint with alpha 0xAA: 0xFF2E6FA8 fades
        // to 0xAA2E6FA8.
        cover.setBackground(Ui.gradient(color, color & 0x00FFFFFF | 0xAA000000, Ui.dp(a, 12)));
        cover.addView(Ui.icon(a, R.drawable.ic_book, 0xDDFFFFFF, 30),
                new FrameLayout.LayoutParams(Ui.dp(a, 30), Ui.dp(a, 30), Gravity.CENTER));
        card.addView(cover, Ui.lp(-1, Ui.dp(a, 84)));

        TextView t = Ui.lines(Ui.text(a, item.title, 13.5f, p.text, true), 2);
        t.setPadding(0, Ui.dp(a, 8), 0, 0);
        card.addView(t);
        if (item.sub != null && !item.sub.isEmpty())
            card.addView(Ui.lines(Ui.text(a, item.sub, 11.5f, p.text2, false), 1));

        Ui.clickable(card, Ui.round(p.surface, Ui.dp(a, 16), p.stroke, 1),
                p.primarySoft, v -> Router.open(a, item.url, item.title));
        return card;
    }

    private View liveCard() {
        LinearLayout card = Ui.hbox(a);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
        // The gradient runs in the reading direction, starting from the right in right-to-left
        // layouts.
        GradientDrawable bg = new GradientDrawable(
                L.rtl() ? GradientDrawable.Orientation.RIGHT_LEFT
                        : GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF0D4372, 0xFF061F36});
        bg.setCornerRadius(Ui.dp(a, 18));
        bg.setStroke(Math.max(1, Ui.dp(a, 1)), p.gold);
        card.setElevation(Ui.dp(a, 2));
        FrameLayout im = new FrameLayout(a);
        im.setBackground(Ui.round(0xFF000000, Ui.dp(a, 12)));
        ImageView l = new ImageView(a);
        l.setImageResource(R.drawable.brand_mark);
        l.setScaleType(ImageView.ScaleType.FIT_CENTER);
        im.addView(l, new FrameLayout.LayoutParams(Ui.dp(a, 40), Ui.dp(a, 40), Gravity.CENTER));
        ImageView play = Ui.icon(a, R.drawable.ic_play, 0xFF1B1204, 16);
        play.setBackground(Ui.round(p.gold, Ui.dp(a, 12)));
        play.setPadding(Ui.dp(a, 3), Ui.dp(a, 3), Ui.dp(a, 3), Ui.dp(a, 3));
        im.addView(play, new FrameLayout.LayoutParams(Ui.dp(a, 24), Ui.dp(a, 24),
                Gravity.BOTTOM | Gravity.END));
        card.addView(im, Ui.lp(Ui.dp(a, 76), Ui.dp(a, 54)));
        LinearLayout t = Ui.vbox(a);
        t.setPaddingRelative(Ui.dp(a, 12), 0, Ui.dp(a, 8), 0);
        TextView badge = Ui.text(a, "●  " + L.t("live"), 10.5f, 0xFFFFFFFF, true);
        badge.setPadding(Ui.dp(a, 8), Ui.dp(a, 2), Ui.dp(a, 8), Ui.dp(a, 3));
        badge.setBackground(Ui.round(0xFFE53935, Ui.dp(a, 50)));
        t.addView(badge, Ui.lp(-2, -2));
        t.addView(Ui.lines(Ui.text(a, L.t("live_card_t"), 15.5f, 0xFFFFFFFF, true), 1),
                Ui.lpm(a, -2, -2, 0, 4, 0, 0));
        t.addView(Ui.lines(Ui.text(a, L.t("live_card_s"), 12,
                0xB3FFFFFF, false), 2));
        card.addView(t, Ui.lp(0, -2, 1f));
        card.addView(Ui.icon(a, R.drawable.ic_live_tv, p.gold, 26));
        // The gradient with its gold stroke is passed to Ui.clickable rather than set with
        // setBackground.
        Ui.clickable(card, bg, 0x33FFFFFF, v -> Live.open(a));
        return card;
    }
}
