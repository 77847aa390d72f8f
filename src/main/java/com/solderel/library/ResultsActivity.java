/*
 * Shows one library's search results as a scrolling card list and loads further pages as the user
 * nears the end. onCreate takes the library, query and subtitle from the intent's URL. load then
 * fetches the first page, by POST when form fields were passed and by GET otherwise, and render
 * builds the list once items exist. The scroll listener calls more, which GETs nextUrl and appends
 * to the shared items list that the inner Adapter reads. loadingMore keeps scroll-triggered page
 * requests to one at a time, and tapping a card opens the reader at that result's URL.
 */
package com.solderel.library;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Search results for a query or an advanced POST search. */
public class ResultsActivity extends BaseActivity {

    /**
     * Intent key for the advanced-search form fields; when it is present, the first page is
     * requested by POST.
     */
    static final String EXTRA_POST = "post";

    private final List<Parse.Result> items = new ArrayList<>();
    /**
     * Result count reported by the page; -1 means none was parsed, and the header then counts the
     * loaded items instead.
     */
    private int total = -1;
    /**
     * nextUrl is the following results page and is null once there is none; url is the first page
     * and query is the shown search text.
     */
    private String nextUrl, url, query;
    private HashMap<String, String> post;
    /**
     * True while a more() request is running, so repeated scroll callbacks do not start duplicate
     * page loads.
     */
    private boolean loadingMore;
    private Adapter adapter;
    private TextView header, footer;
    private Lib lib;

    @SuppressWarnings("unchecked")
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        url = getIntent().getStringExtra(Router.EXTRA_URL);
        query = getIntent().getStringExtra(Router.EXTRA_TITLE);
        Serializable p = getIntent().getSerializableExtra(EXTRA_POST);
        // Anything other than a HashMap leaves post null, so the search falls back to a plain GET.
        if (p instanceof HashMap) post = (HashMap<String, String>) p;

        lib = Lib.of(url);
        // A URL outside every known library cannot be searched, so the screen closes at once.
        if (lib == null) { finish(); return; }

        List<String> segs = Parse.segments(url);
        String subtitle = lib.label();
        // A path like search/123/foo_bar is a search inside one book: the subtitle says so, and
        // the query becomes "foo bar".
        if (segs.size() >= 3 && segs.get(0).equals("search") && Parse.isNum(segs.get(1))) {
            subtitle = L.t("in_book");
            if (query == null) query = segs.get(2).replace('_', ' ');
        } else if (url.contains("groupKey=")) {
            subtitle = L.t("in_group");
        }
        // For search/foo_bar the query is "foo bar"; a path with fewer than two segments shows the
        // generic search label.
        if (query == null) query = segs.size() >= 2 ? segs.get(1).replace('_', ' ')
                : L.t("search");
        // An advanced search always names its library scope, overriding the book or group subtitle
        // chosen above.
        if (post != null) subtitle = L.f("adv_scope", lib.label());

        setTitles("«" + query + "»", subtitle);
        load();
    }

    private void load() {
        showLoading();
        Async.run(this, () -> {
            HashMap<String, String> form = post;
            Net.Resp r = form != null ? Net.post(url, form, false) : Net.get(url, false);
            return Parse.results(r.body, r.url);
        }, r -> {
            // The first page replaces everything, so a retry through showError starts from a clean
            // list.
            items.clear();
            items.addAll(r.items);
            total = r.count;
            nextUrl = r.nextUrl;
            render();
        }, e -> showError(e, this::load));
    }

    private void render() {
        // With nothing to list, the empty state is shown instead of a list holding only its header
        // and footer.
        if (items.isEmpty()) {
            showEmpty(R.drawable.ic_search, L.t("no_results"), L.t("no_results_m"));
            return;
        }
        ListView list = new ListView(this);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        list.setLayoutDirection(L.dir());

        header = Ui.text(this, "", 13, P.text2, false);
        header.setPadding(Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 18),
                Ui.dp(this, 6));
        list.addHeaderView(header, null, false);

        footer = Ui.text(this, "", 13, P.text3, false);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 24));
        list.addFooterView(footer, null, false);

        adapter = new Adapter();
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView v, int s) {}
            @Override public void onScroll(AbsListView v, int first, int vis, int total) {
                // Here total is the ListView's item count including header and footer, which
                // shadows the field. The next page is requested once the last visible row is
                // within three of the end, e.g. first 15 + vis 5 = 20 >= 23 - 3.
                if (first + vis >= total - 3) more();
            }
        });
        updateHeader();
        showContent(list);
    }

    /**
     * Refreshes the counts and the footer after every page; the footer promises more results only
     * while nextUrl is set.
     */
    private void updateHeader() {
        header.setText(total >= 0 ? L.f("found_n", total)
                : L.f("n_results", items.size()));
        footer.setText(L.t(nextUrl != null ? "loading_more" : "end_results"));
    }

    private void more() {
        if (loadingMore || nextUrl == null) return;
        // Copied to a local so the background task and both callbacks use the URL this request
        // started with.
        String next = nextUrl;
        loadingMore = true;
        Async.run(this, () -> {
            Net.Resp r = Net.get(next, false);
            return Parse.results(r.body, next);
        }, r -> {
            loadingMore = false;
            items.addAll(r.items);
            // An empty page, or a page whose next link points back to itself, ends paging;
            // otherwise scrolling would keep requesting the same URL.
            nextUrl = r.items.isEmpty() || next.equals(r.nextUrl) ? null : r.nextUrl;
            // Notifying the existing adapter keeps the scroll position instead of rebuilding the
            // list.
            adapter.notifyDataSetChanged();
            updateHeader();
        }, e -> {
            loadingMore = false;
            footer.setText(L.t("more_failed"));
            // Tapping the failed footer clears this listener, restores the loading text and
            // retries the same page.
            footer.setOnClickListener(v -> {
                footer.setOnClickListener(null);
                updateHeader();
                more();
            });
            // Keeps the failed URL as the next page so the retry and further scrolling request it
            // again.
            nextUrl = next;
        });
    }

    private class Adapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int i) { return items.get(i); }
        @Override public long getItemId(int i) { return i; }

        /**
         * Builds a new card for each position. It holds a 1-based number badge, a title of up to
         * two lines, an optional author, an optional volume and page badge, and the highlighted
         * snippet.
         */
        @Override public View getView(int pos, View cv, ViewGroup parent) {
            Parse.Result r = items.get(pos);
            FrameLayout wrap = new FrameLayout(ResultsActivity.this);
            wrap.setPadding(Ui.dp(ResultsActivity.this, 12), Ui.dp(ResultsActivity.this, 5),
                    Ui.dp(ResultsActivity.this, 12), Ui.dp(ResultsActivity.this, 5));

            LinearLayout card = Ui.vbox(ResultsActivity.this);
            card.setPadding(Ui.dp(ResultsActivity.this, 14), Ui.dp(ResultsActivity.this, 12),
                    Ui.dp(ResultsActivity.this, 14), Ui.dp(ResultsActivity.this, 12));

            LinearLayout head = Ui.hbox(ResultsActivity.this);
            TextView num = Ui.text(ResultsActivity.this, String.valueOf(pos + 1), 12, P.primary, true);
            num.setGravity(Gravity.CENTER);
            num.setBackground(Ui.round(P.primarySoft, Ui.dp(ResultsActivity.this, 50)));
            head.addView(num, Ui.lp(Ui.dp(ResultsActivity.this, 26), Ui.dp(ResultsActivity.this, 26)));

            LinearLayout info = Ui.vbox(ResultsActivity.this);
            info.setPadding(Ui.dp(ResultsActivity.this, 10), 0, 0, 0);
            info.addView(Ui.lines(Ui.text(ResultsActivity.this, r.book, 15, P.text, true), 2));
            if (r.author != null)
                info.addView(Ui.lines(Ui.text(ResultsActivity.this, r.author, 12.5f, P.text2, false), 1));
            head.addView(info, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card.addView(head);

            if (r.vol != null)
                card.addView(Ui.badge(ResultsActivity.this, P,
                        L.volText(r.vol, r.vol) + " · " + L.f("page_n", r.page)),
                        Ui.lpm(ResultsActivity.this, ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));

            if (r.snippet != null && !r.snippet.isEmpty()) {
                TextView snip = Ui.text(ResultsActivity.this, snippet(r.snippet), 14.5f, P.text2, false);
                snip.setTypeface(Ui.naskh(ResultsActivity.this));
                snip.setLineSpacing(0, 1.25f);
                snip.setPadding(0, Ui.dp(ResultsActivity.this, 8), 0, 0);
                card.addView(snip);
            }

            Ui.clickable(card, Ui.round(P.surface, Ui.dp(ResultsActivity.this, 16),
                    P.stroke, 1), P.primarySoft, v -> {
                // Opens the reader directly at the result's URL, passing the book name as the
                // title.
                Intent it = new Intent(ResultsActivity.this, ReaderActivity.class);
                it.putExtra(Router.EXTRA_URL, r.url);
                it.putExtra(Router.EXTRA_TITLE, r.book);
                startActivity(it);
            });
            wrap.addView(card, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return wrap;
        }
    }

    /** Search snippets arrive as HTML: the hilight span becomes an accent bold. */
    private CharSequence snippet(String frag) {
        // Masking off the alpha byte gives a six-digit HTML colour, e.g. 0xFF1565C0 becomes
        // #1565C0.
        String colored = String.format("#%06X", 0xFFFFFF & P.primary);
        // The replacements are paired so the markup stays nested: b opens before font, and font
        // closes before b.
        String h = frag.replaceAll("<span class=\"hilight\">", "<b><font color=\"" + colored + "\">")
                .replaceAll("</span>", "</font></b>");
        return Html.fromHtml(h);
    }
}
