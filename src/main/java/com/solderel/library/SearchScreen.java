/*
 * Builds and runs the search tab: a header with a query field and a row of library choices, above
 * a scrolling results area. The results area shows either recent searches and tips, or
 * autocomplete suggestions. Typing at least two trimmed characters schedules a delayed suggest
 * call on the main handler, while fewer characters show the idle view. suggest shows a loading
 * state and fetches suggestions in the background for the selected library, and a reply is drawn
 * only if its sequence number still matches seq. view() must run before onShow or focus, because
 * they use the views it creates.
 */
package com.solderel.library;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Search tab. */
final class SearchScreen {

    private final MainActivity act;
    private final Palette pal;
    private final Store store;

    /**
     * These views are created by view() and stay null until it runs.
     */
    private LinearLayout root, libRow, results;
    private EditText input;
    /** Guards against stale autocomplete responses overwriting newer ones. */
    private int seq = 0;
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel the one that is pending.
     */
    private final Runnable suggestTask = this::suggest;

    SearchScreen(MainActivity activity) { this.act = activity; this.pal = activity.P; this.store = activity.S; }

    /**
     * Looks up the stored library id on every call, so it follows changes made through
     * store.setLib.
     */
    Lib lib() { return Lib.byId(store.lib()); }

    /**
     * The layout is built once, and later calls return the cached root.
     */
    View view() {
        if (root != null) return root;
        root = Ui.vbox(act);
        LinearLayout header = Ui.vbox(act);
        header.setBackground(Ui.headerBg(act, pal, 0));
        header.setPadding(dp(16), dp(16), dp(16), dp(14));

        TextView title = Ui.text(act, L.t("tab_search"), 22, -1, true);
        title.setTypeface(Ui.amiri(act), Typeface.BOLD);
        header.addView(title);

        LinearLayout searchBox = Ui.hbox(act);
        searchBox.setBackground(Ui.round(pal.surface, dp(16)));
        searchBox.setPaddingRelative(dp(12), 0, dp(4), 0);
        searchBox.addView(Ui.icon(act, R.drawable.ic_search, pal.text3, 22));
        input = Ui.input(act, pal, L.t("search_hint"));
        input.setBackground(null);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action, not only the search key, submits the field, and returning true
        // consumes the event.
        input.setOnEditorActionListener((v, actionId, event) -> { go(input.getText().toString()); return true; });
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // This debounces typing: each edit cancels the pending task and posts a new one
                // after 350 ms, so typing "ab" then "abc" within that time runs suggest once, for
                // "abc".
                Async.MAIN.removeCallbacks(suggestTask);
                if (s.toString().trim().length() >= 2) Async.MAIN.postDelayed(suggestTask, 350);
                else { seq++; showIdle(); }
            }
        });
        searchBox.addView(input, Ui.lp(0, -2, 1));
        // Clearing the text fires afterTextChanged with an empty string, which bumps seq and shows
        // the idle view.
        searchBox.addView(Ui.iconButton(act, R.drawable.ic_close, pal.text3, pal.primarySoft, v -> {
            input.setText(""); Ui.showKeyboard(input);
        }));
        header.addView(searchBox, Ui.lpm(act, -1, dp(52), 0, 12, 0, 0));

        libRow = Ui.hbox(act);
        libRow.setPadding(0, dp(10), 0, 0);
        header.addView(libRow);
        root.addView(header);

        ScrollView scroll = new ScrollView(act);
        results = Ui.vbox(act);
        results.setPadding(dp(14), dp(8), dp(14), dp(24));
        scroll.addView(results);
        // Zero height with weight 1 makes the scroll area fill the height left below the header.
        root.addView(scroll, Ui.lp(-1, 0, 1));
        return root;
    }

    /**
     * Rebuilds the library row each time and shows the idle view only for short queries, so
     * existing suggestions stay on screen.
     */
    void onShow() { buildLibRow(); if (input.getText().toString().trim().length() < 2) showIdle(); }

    void focus() { input.postDelayed(() -> Ui.showKeyboard(input), 120); }

    /**
     * The selected library gets a gold pill with no click handler, and every other library is
     * clickable.
     */
    private void buildLibRow() {
        libRow.removeAllViews();
        for (Lib l : Lib.ALL) {
            boolean selected = l.id == store.lib();
            TextView item = Ui.text(act, l.label(), 13, selected ? 0xFF1B1204 : -1, true);
            item.setPadding(dp(14), dp(6), dp(14), dp(6));
            if (selected) item.setBackground(Ui.round(pal.gold, dp(50)));
            else
                Ui.clickable(item, Ui.round(0x26FFFFFF, dp(50)), 0x33FFFFFF, v -> {
                    // The store is updated before the rebuild so the new id is drawn as selected.
                    store.setLib(l.id);
                    // Re-run suggestions for the current query against the newly selected library.
                    buildLibRow();
                    if (input.getText().toString().trim().length() >= 2) suggest();
                });
            libRow.addView(item, Ui.lpm(act, -2, -2, 0, 0, 8, 0));
        }
        // A weighted empty view pushes the advanced-search button to the end of the row.
        View gap = new View(act);
        libRow.addView(gap, Ui.lp(0, 1, 1));
        TextView adv = Ui.text(act, L.t("adv_short"), 13, -1, true);
        adv.setPadding(dp(12), dp(6), dp(12), dp(6));
        Ui.clickable(adv, Ui.round(0x00FFFFFF, dp(50), 0x66FFFFFF, dp(1)), 0x33FFFFFF, v -> {
            Intent i = new Intent(act, AdvancedSearchActivity.class);
            // The advanced search screen receives the current library id under the "lib" extra.
            i.putExtra("lib", store.lib());
            act.startActivity(i);
        });
        libRow.addView(adv);
    }

    /**
     * Blank queries are ignored, and otherwise the trimmed text is saved as a recent search and
     * opened at the library's search URL, with the query as its title.
     */
    private void go(String query) {
        String trimmed = query.trim();
        if (trimmed.isEmpty()) return;
        Ui.hideKeyboard(input);
        store.addRecentSearch(trimmed);
        Router.open(act, lib().search(trimmed), trimmed);
    }

    // ---- idle state: recent searches + tips ----

    private void showIdle() {
        // The recent-searches section appears only when the list is non-empty, and the tips card
        // is always added.
        results.removeAllViews();
        List<String> recents = store.recentSearches();
        if (!recents.isEmpty()) {
            LinearLayout head = Ui.hbox(act);
            head.addView(Ui.section(act, pal, L.t("recent_searches")), Ui.lp(0, -2, 1));
            TextView clear = Ui.text(act, L.t("clear"), 13, pal.primary, true);
            clear.setPadding(dp(10), dp(14), dp(6), dp(4));
            // Redrawing after clearing removes the recents section, because the list is now empty.
            clear.setOnClickListener(v -> { store.clearRecentSearches(); showIdle(); });
            head.addView(clear);
            results.addView(head);
            LinearLayout card = Ui.card(act, pal);
            card.setPadding(0, dp(4), 0, dp(4));
            for (int i = 0; i < recents.size(); i++) {
                String query = recents.get(i);
                if (i > 0) card.addView(Ui.divider(act, pal));
                // Tapping a recent entry fills the field with the cursor at the end and opens it
                // right away; setText also fires the text watcher.
                card.addView(row(R.drawable.ic_history, query, null, v -> {
                    input.setText(query);
                    input.setSelection(query.length());
                    go(query);
                }));
            }
            results.addView(card);
        }
        results.addView(Ui.section(act, pal, L.t("tips")));
        LinearLayout tips = Ui.card(act, pal);
        String[] tipStrings = {
            L.t("tip1"), L.t("tip2"),
            L.t("tip3"), L.t("tip4")
        };
        for (String t : tipStrings) {
            LinearLayout r = Ui.hbox(act);
            r.setGravity(Gravity.TOP);
            r.setPadding(0, dp(6), 0, dp(6));
            r.addView(Ui.icon(act, R.drawable.ic_lightbulb, pal.gold, 18));
            TextView tx = Ui.text(act, t, 13.5f, pal.text2, false);
            tx.setPadding(dp(8), 0, 0, 0);
            r.addView(tx, Ui.lp(0, -2, 1));
            tips.addView(r);
        }
        results.addView(tips);
    }

    // ---- autocomplete ----

    private void suggest() {
        // The length is checked again because the library row calls suggest directly, not only the
        // debounced task.
        String q = input.getText().toString().trim();
        if (q.length() < 2) return;
        // Each request takes a new number, so only the latest request's reply or error can render.
        int mySeq = ++seq;
        // The library is captured at call time, so the request and URL parsing use it even if the
        // selection changes mid-flight.
        Lib libRef = lib();
        renderSuggestions(q, null, true);
        Async.run(act,
                () -> { Map<String, String> form = new HashMap<>(); form.put("query", q);
                        return Parse.suggestions(Net.post(libRef.autocomplete(), form, true).body, libRef.base); },
                list -> { if (mySeq == seq) renderSuggestions(q, list, false); },
                err -> { if (mySeq == seq) renderSuggestions(q, null, false); });
    }

    /**
     * Always starts with a "search for" row labelled with the library; the loading state adds a
     * spinner and stops, and a null or empty list adds nothing more.
     */
    private void renderSuggestions(String query, List<Parse.Suggestion> suggestions, boolean loading) {
        results.removeAllViews();
        LinearLayout q = Ui.card(act, pal);
        q.setPadding(0, dp(4), 0, dp(4));
        q.addView(row(R.drawable.ic_search, L.f("search_for_q", query), lib().label(), v -> go(query)));
        results.addView(q, Ui.lpm(act, -1, -2, 0, 8, 0, 0));
        if (loading) {
            ProgressBar pb = Ui.spinner(act, pal);
            LinearLayout.LayoutParams lp = Ui.lpm(act, dp(32), dp(32), 0, 20, 0, 0);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            results.addView(pb, lp);
            return;
        }
        if (suggestions == null || suggestions.isEmpty()) return;
        results.addView(Ui.section(act, pal, L.t("suggestions")));
        LinearLayout card = Ui.card(act, pal);
        card.setPadding(0, dp(4), 0, dp(4));
        for (int i = 0; i < suggestions.size(); i++) {
            Parse.Suggestion s = suggestions.get(i);
            if (i > 0) card.addView(Ui.divider(act, pal));
            List<String> segs = Parse.segments(s.url);
            // A suggestion counts as a book when the first segment of its URL is numeric, so a
            // first segment of 123 gets the book icon and "sug_book"; any other URL is shown as an
            // author.
            boolean isBook = !segs.isEmpty() && Parse.isNum(segs.get(0));
            card.addView(row(isBook ? R.drawable.ic_book : R.drawable.ic_person, s.text,
                    L.t(isBook ? "sug_book" : "sug_author"), v -> {
                        // Picking a suggestion saves its text as a recent search and opens its own
                        // URL instead of running a search.
                        store.addRecentSearch(s.text);
                        Ui.hideKeyboard(input);
                        Router.open(act, s.url, s.text);
                    }));
        }
        results.addView(card);
    }

    /**
     * The title wraps to at most two lines, and the subtitle is one line and left out when null.
     */
    private View row(int icon, String title, String subtitle, View.OnClickListener action) {
        LinearLayout r = Ui.hbox(act);
        r.setPadding(dp(14), dp(11), dp(14), dp(11));
        r.addView(Ui.iconTile(act, icon, pal.primary, pal.primarySoft, 36, 18));
        LinearLayout text = Ui.vbox(act);
        text.setPadding(dp(12), 0, 0, 0);
        text.addView(Ui.lines(Ui.text(act, title, 14.5f, pal.text, false), 2));
        if (subtitle != null) text.addView(Ui.lines(Ui.text(act, subtitle, 12, pal.text3, false), 1));
        r.addView(text, Ui.lp(0, -2, 1));
        Ui.clickable(r, null, pal.primarySoft, action);
        return r;
    }

    /**
     * Converts dp to pixels using the activity's display metrics through Ui.dp.
     */
    private int dp(float value) { return Ui.dp(act, value); }
}
