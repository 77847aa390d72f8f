/*
 * Shows one listing page of a library, holding either book rows or author rows, and lets the
 * reader narrow and reorder them without another request. onCreate resolves the library and a
 * title from the intent URL and calls load. load takes the rows from the network or from the
 * Catalog fallback, stores them in data and draws them with render. render builds the chips, the
 * filter field, the count line and the list, then calls apply, which rebuilds shown from data
 * using the current filter and sort; the adapter reads only shown.
 */
package com.solderel.library;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A category, "all books" or "authors" listing. Filtering and sorting of the
 * loaded rows happen locally.
 */
public class ListActivity extends BaseActivity {

    private String url;
    private String title;
    private Lib lib;
    /**
     * Set only in the load result callback; render, apply and the adapter all read rows from it.
     */
    private Parse.Listing data;

    // ---- Filter/sort state --------------------------------------------
    private final List<Object> shown = new ArrayList<>(); // BookRow or AuthorRow
    /**
     * Already trimmed in afterTextChanged; apply normalises it with norm before matching.
     */
    private String filter = "";
    /**
     * Author listings only ever get 0, 1 or 3, because chooseSort maps its dialog items through
     * ids.
     */
    private int sort = 0; // 0 = source order, 1 = title / name, 2 = author, 3 = most

    private Adapter adapter;
    /**
     * countView and adapter stay null for an empty listing, since render returns before creating
     * them.
     */
    private TextView countView;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        url = getIntent().getStringExtra(Router.EXTRA_URL);
        title = getIntent().getStringExtra(Router.EXTRA_TITLE);
        lib = Lib.of(url);
        // Lib.of yields null for hosts of neither library, and every URL this screen builds needs
        // a library, so the activity closes.
        if (lib == null) { finish(); return; }
        if (title == null) {
            List<String> seg = Parse.segments(url);
            // The last path segment names the listing: a URL ending in /authors gives last =
            // "authors" and the localised authors title, while any other segment is treated as a
            // category slug.
            String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
            if (last.equals("all")) title = L.t("all_books");
            else if (last.equals("authors")) title = L.t("authors");
            else title = Lib.catLabel(last);
        }
        setTitles(title, lib.label());
        load();
    }

    /**
     * Written by the work lambda and read by the result lambda; volatile keeps the write visible
     * if Async runs them on different threads. It is reset at the start of each run, so a retry
     * that loads from the network does not show the catalog toast.
     */
    private volatile boolean fromCatalog;

    private void load() {
        showLoading();
        Async.run(this, () -> {
            fromCatalog = false;
            // When offline with no cached copy, the catalog is tried before any fetch. If the
            // catalog has nothing, the fetch below still runs, and its failure reaches the catch.
            if (Net.down(url) && Net.cached(url) == null) {
                Parse.Listing cat = Catalog.listing(lib, url);
                if (cat != null) {
                    fromCatalog = true;
                    return cat;
                }
            }
            try {
                Parse.Listing page = Parse.listing(Net.get(url, false).body, lib.base);
                // A page that parses to no books and no authors is replaced by the catalog listing
                // when one exists; otherwise the empty page is returned and render shows the empty
                // state.
                if (page.books.isEmpty() && page.authors.isEmpty()) {
                    Parse.Listing cat = Catalog.listing(lib, url);
                    if (cat != null) {
                        fromCatalog = true;
                        return cat;
                    }
                }
                return page;
            } catch (Exception e) {
                Parse.Listing cat = Catalog.listing(lib, url);
                if (cat != null) {
                    fromCatalog = true;
                    return cat;
                }
                // With no catalog fallback, the original exception reaches showError, whose retry
                // calls load again.
                throw e;
            }
        }, d -> {
            data = d;
            render();
            if (fromCatalog) Ui.toast(this, L.t("from_catalog"));
        }, e -> showError(e, this::load));
    }

    private void render() {
        // Cleared first so that earlier action buttons are replaced rather than duplicated.
        actions.removeAllViews();
        // searchInside passes groupKey to searchInGroup, so the in-group search is offered only
        // when the page supplied a key.
        if (data.groupKey != null)
            addAction(R.drawable.ic_search, v -> searchInside());
        addAction(R.drawable.ic_tune, v -> chooseSort());

        // Prefer the page's own heading over the slug.
        if (data.heading != null && !data.heading.isEmpty()) title = L.cat(data.heading);

        // An empty listing stops here, before the filter field and list are built, so apply never
        // runs for it.
        if (data.books.isEmpty() && data.authors.isEmpty()) {
            showEmpty(R.drawable.ic_book, L.t("list_empty_t"), L.t("list_empty_m"));
            return;
        }

        LinearLayout col = Ui.vbox(this);

        // Chips to switch between sibling listings.
        if (data.tabs.size() > 1) {
            HorizontalScrollView scroll = new HorizontalScrollView(this);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout row = Ui.hbox(this);
            row.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 2));
            for (Parse.Link t : data.tabs) {
                // Tabs for the all-books and authors listings get fixed labels chosen by URL
                // suffix, and other tabs show their category label. The selected chip gets no
                // click handler, so tapping the current listing does nothing.
                String lbl = t.url.endsWith("/all") ? L.t("all_books_chip")
                        : t.url.endsWith("/authors") ? L.t("authors")
                        : L.cat(t.label);
                row.addView(Ui.chip(this, P, lbl, t.selected,
                        t.selected ? null : v -> Router.open(this, t.url, lbl)),
                        Ui.lpm(this, -2, -2, 0, 0, 8, 0));
            }
            scroll.addView(row);
            scroll.setLayoutDirection(L.dir());
            col.addView(scroll);
        }

        // Filter field — filters the loaded list, not a new search.
        LinearLayout searchRow = Ui.hbox(this);
        searchRow.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 4));
        EditText input = Ui.input(this, P, L.t(data.isAuthors() ? "filter_author" : "filter_book"));
        // Restores the current filter before the watcher is attached, so this setText does not
        // trigger apply.
        input.setText(filter);
        // Leading magnifier icon, tinted to the secondary text colour.
        input.setCompoundDrawablePadding(Ui.dp(this, 8));
        // mutate gives this drawable its own state, so the colour filter does not tint other users
        // of the same resource, such as the search action button.
        Drawable mag = getResources().getDrawable(R.drawable.ic_search).mutate();
        mag.setColorFilter(P.text3, PorterDuff.Mode.SRC_IN);
        mag.setBounds(0, 0, Ui.dp(this, 20), Ui.dp(this, 20));
        input.setCompoundDrawablesRelative(mag, null, null, null);
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {}
            // Every edit reruns apply over the rows already loaded; no request is made.
            public void afterTextChanged(Editable e) { filter = e.toString().trim(); apply(); }
        });
        // Returning true consumes the editor action, so pressing the keyboard's action key only
        // closes the keyboard.
        input.setOnEditorActionListener((tv, a, e) -> { Ui.hideKeyboard(tv); return true; });
        searchRow.addView(input, Ui.lp(0, -2, 1));
        col.addView(searchRow);

        countView = Ui.text(this, "", 12.5f, P.text3, false);
        countView.setPadding(Ui.dp(this, 18), Ui.dp(this, 2), Ui.dp(this, 18), Ui.dp(this, 4));
        col.addView(countView);

        ListView list = new ListView(this);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, Ui.dp(this, 16));
        list.setFastScrollEnabled(true);
        list.setLayoutDirection(L.dir());
        // Drop the keyboard as soon as the reader starts scrolling.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView v, int s) {
                if (s != SCROLL_STATE_IDLE) Ui.hideKeyboard(v);
            }
            public void onScroll(AbsListView v, int a, int c, int t) {}
        });
        adapter = new Adapter();
        list.setAdapter(adapter);
        col.addView(list, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        showContent(col);

        // Fills shown for the first time, now that countView and adapter exist.
        apply();
    }

    // ---- Filtering & sorting -------------------------------------------

    /** Rebuild {@link #shown} from the full list applying filter + sort. */
    private void apply() {
        // shown is rebuilt from data in source order each time, which is why sort 0 needs no
        // comparator.
        shown.clear();
        String q = norm(filter);
        if (data.isAuthors()) {
            for (Parse.AuthorRow a : data.authors) {
                // An empty query keeps every row. Authors match on name only, while books match on
                // the title or, when present, the author; norm is applied to both the query and
                // the row text.
                if (!q.isEmpty() && !norm(a.name).contains(q)) continue;
                shown.add(a);
            }
        } else {
            for (Parse.BookRow b : data.books) {
                if (!q.isEmpty() && !norm(b.name).contains(q)
                        && (b.author == null || !norm(b.author).contains(q))) continue;
                shown.add(b);
            }
        }

        if (sort != 0) {
            // The Arabic collator orders names by that locale's rules rather than by raw char
            // values. Collections.sort is stable, so rows that compare equal keep their source
            // order.
            Collator coll = Collator.getInstance(new Locale("ar"));
            Collections.sort(shown, (x, y) -> {
                if (x instanceof Parse.AuthorRow) {
                    Parse.AuthorRow ax = (Parse.AuthorRow) x, ay = (Parse.AuthorRow) y;
                    // Larger counts come first: with ax = 5 and ay = 12 the result is 12 - 5 = 7 >
                    // 0, so x sorts after y.
                    if (sort == 3) return num(ay.count) - num(ax.count);
                    return coll.compare(ax.name, ay.name);
                }
                Parse.BookRow bx = (Parse.BookRow) x, by = (Parse.BookRow) y;
                // Books without an author compare as the empty string, which sorts before any
                // non-empty name.
                if (sort == 2) return coll.compare(nz(bx.author), nz(by.author));
                if (sort == 3) return num(by.vols) - num(bx.vols);
                return coll.compare(bx.name, by.name);
            });
        }

        // The total is the unfiltered row count, so the title line stays fixed while the count
        // line follows the filter.
        int totalShown = data.isAuthors() ? data.authors.size() : data.books.size();
        String noun = L.t(data.isAuthors() ? "authors_unit" : "books_unit_l");
        // Show "x of y" while a filter narrows the list.
        countView.setText(shown.size() == totalShown
                ? L.f("y_total", totalShown, noun)
                : L.f("x_of_y", shown.size(), totalShown, noun));
        setTitles(title, lib.label() + " \u00b7 " + L.f("y_total", totalShown, noun));
        adapter.notifyDataSetChanged();
    }

    /**
     * Fold the letter variants Arabic text is written with so that searching
     * "اسلام" finds "إسلام", "الإسلام" finds "الاسلام", "مکة" finds "مكة".
     */
    static String norm(String s) {
        // A null name becomes empty, which only an empty query can match.
        if (s == null) return "";
        String n = s.replaceAll("[\\u064B-\\u0652\\u0670\\u0640]", ""); // diacritics + tatweel
        // Each listed variant letter is mapped onto one base letter, and the same mapping is
        // applied to the query and to the row text, so the contains test in apply compares like
        // with like.
        n = n.replaceAll("[\u0623\u0625\u0622\u0671]", "\u0627");
        n = n.replace('\u0629', '\u0647').replace('\u0649', '\u064a').replace('\u06cc', '\u064a')
                .replace('\u06a9', '\u0643').replace('\u0624', '\u0648').replace('\u0626', '\u064a');
        // Locale.ROOT keeps the case folding independent of the device locale; only letters that
        // have case change.
        return n.toLowerCase(Locale.ROOT);
    }

    private static int num(String s) {
        // Non-digits are dropped before parsing, so a label with words around a number yields that
        // number. A string with no digits, too many digits for an int, or null yields 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); } catch (Exception e) { return 0; }
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private void chooseSort() {
        String[] names = data != null && data.isAuthors()
                ? new String[]{L.t("sort_original"), L.t("sort_name"), L.t("sort_name"), L.t("sort_most_books")}
                : new String[]{L.t("sort_original"), L.t("sort_title"), L.t("sort_author"), L.t("sort_most_vols")};
        // For authors the third item is "most books"; map it onto id 3 so the
        // sort switch stays uniform.
        if (data != null && data.isAuthors()) {
            names = new String[]{L.t("sort_original"), L.t("sort_name"), L.t("sort_most_books")};
        }
        boolean isAuth = data != null && data.isAuthors();
        // For authors, dialog position 2 stands for sort id 3: with sort = 3 the dialog opens with
        // item 2 checked.
        int checked = isAuth ? (sort == 3 ? 2 : sort) : sort;
        // ids maps the chosen position back to a sort id, so the comparator in apply can use the
        // same ids for both kinds of row.
        final int[] ids = isAuth ? new int[]{0, 1, 3} : new int[]{0, 1, 2, 3};

        Ui.dialog(this)
                .setTitle(L.t("sort_title_dlg"))
                .setSingleChoiceItems(names, checked, (d, w) -> {
                    sort = ids[w];
                    d.dismiss();
                    // An empty listing has no countView or adapter to apply to.
                    if (adapter != null) apply();
                })
                .show();
    }

    private void searchInside() {
        Ui.prompt(this, L.f("search_texts_of", title), L.t("type_word"), null,
                L.t("search"),
                q -> {
                    // The raw query is recorded; cleaning and encoding happen later in
                    // searchInGroup.
                    S.addRecentSearch(q);
                    // groupKey is non-null here because the action that calls searchInside is only
                    // added when the page supplied one.
                    Router.open(this, lib.searchInGroup(q, data.groupKey), q);
                });
    }

    // ---- Adapter ---------------------------------------------------------

    private class Adapter extends BaseAdapter {
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int p) { return shown.get(p); }
        /**
         * Positions double as ids, since rows carry no id of their own and BaseAdapter does not
         * declare stable ids by default.
         */
        @Override public long getItemId(int p) { return p; }

        @Override public View getView(int pos, View cv, ViewGroup parent) {
            Holder h;
            View v;
            // Rows are recycled: a view is built only when no convertView is given, and its Holder
            // is kept in the tag so that rebinding can reach the child views directly.
            if (cv == null) {
                h = new Holder();
                FrameLayout fl = new FrameLayout(ListActivity.this);
                v = fl;
                fl.setPadding(Ui.dp(ListActivity.this, 12), Ui.dp(ListActivity.this, 4), Ui.dp(ListActivity.this, 12), Ui.dp(ListActivity.this, 4));

                LinearLayout card = Ui.hbox(ListActivity.this);
                card.setPadding(Ui.dp(ListActivity.this, 12), Ui.dp(ListActivity.this, 11), Ui.dp(ListActivity.this, 12), Ui.dp(ListActivity.this, 11));
                h.row = card;

                h.tile = Ui.iconTile(ListActivity.this, R.drawable.ic_book, P.primary, P.primarySoft, 44, 12);
                // The icon is read as the tile's first child and swapped on each bind below.
                h.icon = (ImageView) h.tile.getChildAt(0);
                card.addView(h.tile);

                LinearLayout text = Ui.vbox(ListActivity.this);
                text.setPadding(Ui.dp(ListActivity.this, 12), 0, Ui.dp(ListActivity.this, 8), 0);
                h.title = Ui.lines(Ui.text(ListActivity.this, "", 15.5f, P.text, true), 2);
                h.subtitle = Ui.lines(Ui.text(ListActivity.this, "", 13f, P.text2, false), 1);
                text.addView(h.title);
                text.addView(h.subtitle);
                card.addView(text, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                h.badge = Ui.badge(ListActivity.this, P, "");
                card.addView(h.badge);

                fl.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                v.setTag(h);
            } else { v = cv; h = (Holder) cv.getTag(); }

            Object it = shown.get(pos);
            if (it instanceof Parse.BookRow) {
                Parse.BookRow book = (Parse.BookRow) it;
                h.icon.setImageResource(R.drawable.ic_book);
                h.title.setText(book.name);
                h.subtitle.setText(book.author == null ? "" : book.author);
                // Visibility is set on every bind because a recycled row may come from an author
                // row, which hides the subtitle.
                h.subtitle.setVisibility(book.author == null || book.author.isEmpty() ? View.GONE : View.VISIBLE);
                // vols is read without a null check, so every book row needs a non-null vols
                // string, possibly empty.
                h.badge.setText(book.vols.isEmpty() ? "" : L.f("vols_badge", book.vols));
                h.badge.setVisibility(book.vols.isEmpty() ? View.GONE : View.VISIBLE);
                // A new click listener is set on each bind, so a recycled row opens the book now
                // bound to it.
                Ui.clickable(h.row, Ui.round(P.surface, Ui.dp(ListActivity.this, 14), P.stroke, 1), P.primarySoft,
                        vv -> Router.open(ListActivity.this, book.url, book.name));
                // Long-press jumps to the author rather than the book.
                h.row.setOnLongClickListener(vv -> {
                    // The long-press is consumed even when the book has no author link, so no
                    // click follows it.
                    if (book.authorUrl != null) Router.open(ListActivity.this, book.authorUrl, book.author);
                    return true;
                });
            } else {
                Parse.AuthorRow author = (Parse.AuthorRow) it;
                h.icon.setImageResource(R.drawable.ic_person);
                h.title.setText(author.name);
                h.subtitle.setVisibility(View.GONE);
                // The count goes through num, so a count with no digits shows as zero books.
                h.badge.setText(L.books(num(author.count)));
                h.badge.setVisibility(View.VISIBLE);
                Ui.clickable(h.row, Ui.round(P.surface, Ui.dp(ListActivity.this, 14), P.stroke, 1), P.primarySoft,
                        vv -> Router.open(ListActivity.this, author.url, author.name));
                // Cleared because a recycled row may still hold a book's long-press listener.
                h.row.setOnLongClickListener(null);
            }
            h.badge.setGravity(Gravity.CENTER);
            return v;
        }
    }

    /**
     * Holds the child views of one recycled row, stored in its tag by getView.
     */
    private static class Holder {
        LinearLayout row;
        FrameLayout tile;
        ImageView icon;
        TextView title, subtitle, badge;
    }
}
