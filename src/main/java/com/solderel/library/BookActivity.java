/*
 * Shows one book of a library and what can be done with it. onCreate takes the library and book id
 * from the intent's address, load fetches and parses the page off the main thread, and render
 * rebuilds the whole scroll view from the parsed page: cover, reading buttons, volume chips, save
 * and PDF tools, and the offline card. render runs after each load, on resume once a page exists,
 * and after each save toggle, so it only reads page and stored state. The offline card is redrawn
 * on its own by fillOffline, through offListener between onResume and onPause and after a download
 * starts.
 */
package com.solderel.library;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Book page: cover data, volumes, start/continue reading, save, offline download and PDF. */
public class BookActivity extends BaseActivity {

    /**
     * Resolved from the intent's address; when no library matches, onCreate finishes before
     * anything else, so every later method treats it as set.
     */
    private Lib lib;
    private String url;
    private String title;
    private String bookId;
    /**
     * Null until the first load succeeds; onResume and toggleSaved check for that, while render
     * and the download actions it wires up assume it is set.
     */
    private Parse.Page page;

    private ImageView saveBtn;
    /**
     * Created anew by each render; fillOffline returns early while it is still null, which covers
     * listener calls that arrive before the page has loaded.
     */
    private LinearLayout offlineBox;

    /** Redraws the download status while this screen is shown. */
    private final Runnable offListener = this::fillOffline;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        url = getIntent().getStringExtra(Router.EXTRA_URL);
        title = getIntent().getStringExtra(Router.EXTRA_TITLE);
        lib = Lib.of(url);
        if (lib == null) { finish(); return; }
        // The book id is the first path segment of the address, or empty when there is none; load
        // replaces it with the page's own id when the page gives one.
        List<String> segs = Parse.segments(url);
        bookId = segs.isEmpty() ? "" : segs.get(0);
        // Before the page loads the intent's title may be missing, so the localized word for book
        // stands in the header until then.
        setTitles(title == null ? L.t("book") : title, lib.label());
        addAction(R.drawable.ic_search, v -> searchInBook());
        // The button is kept so render can switch its icon between the saved and unsaved
        // drawables.
        saveBtn = addAction(R.drawable.ic_bookmark_border, v -> toggleSaved());
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added here and removed in onPause, so download progress redraws the card only while this
        // screen is in front.
        Offline.listen(offListener);
        // The reader may have moved the saved position since the page was drawn.
        if (page != null) render();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Offline.unlisten(offListener);
    }

    private void load() {
        showLoading();
        // The first lambda fetches and parses the page; the second receives the parsed page; the
        // third shows the error, with load itself as the retry.
        Async.run(this, () -> Parse.page(Net.get(url, false).body, url), p -> {
            page = p;
            if (p.bookId != null) bookId = p.bookId;
            // The cover title wins over the book name; an empty result keeps the title that came
            // with the intent.
            String name = p.coverTitle != null ? p.coverTitle : p.bookName;
            if (!name.isEmpty()) title = name;
            // Every successful load, retries included, records the book in history with the title
            // and author just resolved.
            S.addHistory(new Store.Item("book", url, title, author()));
            render();
        }, e -> showError(e, this::load));
    }

    /**
     * Prefers the cover's author line, then the page's author field; empty before the page has
     * loaded, so callers may test isEmpty.
     */
    private String author() {
        if (page == null) return "";
        return page.coverAuthorLine != null ? page.coverAuthorLine : page.author;
    }

    private void render() {
        setTitles(title, author());
        saveBtn.setImageResource(S.isSaved(url) ? R.drawable.ic_bookmark : R.drawable.ic_bookmark_border);

        // The whole tree is rebuilt each time and handed to showContent, so nothing from an
        // earlier render is reused.
        ScrollView sv = new ScrollView(this);
        LinearLayout col = Ui.vbox(this);
        col.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 28));
        sv.addView(col);

        // ---- Cover ----
        LinearLayout cover = Ui.card(this, P);
        cover.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView name = Ui.text(this, title, 22, P.text, true);
        name.setTypeface(Ui.amiri(this), Typeface.BOLD);
        name.setGravity(Gravity.CENTER);
        cover.addView(name, Ui.lp(-1, -2));
        String author = author();
        if (!author.isEmpty()) {
            // The author is drawn in the primary colour and made clickable only when the page
            // links an author page.
            TextView au = Ui.text(this, author, 15, page.authorUrl != null ? P.primary : P.text2, true);
            au.setGravity(Gravity.CENTER);
            if (page.authorUrl != null) au.setOnClickListener(v -> Router.open(this, page.authorUrl, page.author));
            cover.addView(au, Ui.lpm(this, -1, -2, 0, 6, 0, 0));
        }
        for (String[] m : page.meta) {
            // Each meta entry is a label and value pair: {"A", "B"} shows as "A: B", while {"",
            // "B"} shows the value alone.
            TextView row = Ui.text(this, m[0].isEmpty() ? m[1] : m[0] + ": " + m[1], 13.5f, P.text2, false);
            row.setPadding(0, Ui.dp(this, 6), 0, 0);
            cover.addView(row, Ui.lp(-1, -2));
        }
        col.addView(cover, Ui.lpm(this, -1, -2, 0, 8, 0, 0));

        // ---- Reading ----
        String key = lib.id + ":" + bookId;
        // The position key joins the library id and book id, so library 0 and book 10003 give
        // "0:10003", the same form the tests store.
        String pos = S.bookPos(key);
        // Reading starts at the page's first-page link, falling back to its index link; with
        // neither, no start button appears.
        String start = page.first != null ? page.first : page.index;
        // With a stored position, the continue button is the emphasized one and the start button
        // is relabelled and drawn plain.
        if (pos != null) {
            col.addView(Ui.button(this, P, L.f("continue_x", S.bookPosLabel(key)), R.drawable.ic_book, true,
                    v -> Router.open(this, pos, title)), Ui.lpm(this, -1, -2, 0, 14, 0, 0));
        }
        if (start != null) {
            col.addView(Ui.button(this, P, L.t(pos != null ? "read_start" : "start_reading"), R.drawable.ic_book,
                    pos == null, v -> Router.open(this, start, title)), Ui.lpm(this, -1, -2, 0, 10, 0, 0));
        }

        // ---- Volumes ----
        if (!page.vols.isEmpty()) {
            col.addView(Ui.section(this, P, L.t("volumes") + " · " + L.vols(page.vols.size())));
            HorizontalScrollView scroll = new HorizontalScrollView(this);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout row = Ui.hbox(this);
            for (Parse.Link v : page.vols) {
                // A volume whose url is "0" is labelled as the introduction; each chip opens page
                // 1 of its volume, for example bookId/2/1.
                String label = "0".equals(v.url) ? L.t("intro") : L.f("vol_short", v.label);
                row.addView(Ui.chip(this, P, label, false,
                        x -> Router.open(this, lib.url(bookId + "/" + v.url + "/1"), title)),
                        Ui.lpm(this, -2, -2, 0, 0, 8, 0));
            }
            scroll.addView(row);
            scroll.setLayoutDirection(L.dir());
            col.addView(scroll);
        }

        // ---- Save, PDF ----
        LinearLayout tools = Ui.hbox(this);
        tools.addView(Ui.button(this, P, L.t(S.isSaved(url) ? "saved_state" : "save"), R.drawable.ic_bookmark,
                false, v -> toggleSaved()), Ui.lp(0, -2, 1f));
        // An 8 dp empty view spaces the two weight-1 buttons, which share the row's remaining
        // width equally.
        tools.addView(new LinearLayout(this), Ui.lp(Ui.dp(this, 8), 1));
        tools.addView(Ui.button(this, P, L.t("m_pdf_vol"), R.drawable.ic_download, false,
                v -> PdfMaker.show(this, lib, page)), Ui.lp(0, -2, 1f));
        col.addView(tools, Ui.lpm(this, -1, -2, 0, 16, 0, 0));
        // The site's own PDF button appears only when the parsed page links one.
        if (page.pdf != null) {
            col.addView(Ui.button(this, P, L.t("pdf"), R.drawable.ic_open_in_new, false,
                    v -> Router.download(this, page.pdf, title)), Ui.lpm(this, -1, -2, 0, 10, 0, 0));
        }

        // ---- Offline ----
        col.addView(Ui.section(this, P, L.t("dl_book")));
        offlineBox = Ui.card(this, P);
        col.addView(offlineBox);
        // Fills the box just created before the view is shown, so the card never appears empty.
        fillOffline();
        showContent(sv);
    }

    /**
     * Four states: no record shows a note and a start button; an active download shows pause; an
     * incomplete, inactive one shows resume; a complete one shows only its status, in green.
     */
    private void fillOffline() {
        if (offlineBox == null) return;
        offlineBox.removeAllViews();
        Offline.Book b = Offline.get(lib.id, bookId);
        if (b == null) {
            offlineBox.addView(Ui.text(this, L.t("dl_note"), 13.5f, P.text2, false));
            offlineBox.addView(Ui.button(this, P, L.t("dl_start"), R.drawable.ic_download, true,
                    v -> pickVolumes()), Ui.lpm(this, -1, -2, 0, 10, 0, 0));
            return;
        }
        offlineBox.addView(Ui.text(this, Offline.status(b), 13.5f, b.complete() ? 0xFF2E7D32 : P.text2, true));
        if (b.active()) {
            offlineBox.addView(Ui.button(this, P, L.t("dl_pause"), R.drawable.ic_pause, false,
                    v -> Offline.pause(b)), Ui.lpm(this, -1, -2, 0, 10, 0, 0));
        } else if (!b.complete()) {
            offlineBox.addView(Ui.button(this, P, L.t("dl_resume"), R.drawable.ic_download, true,
                    v -> startDownload(null)), Ui.lpm(this, -1, -2, 0, 10, 0, 0));
        }
    }

    /** Several volumes: choose which to keep; one or none: the service plans the whole book. */
    private void pickVolumes() {
        List<Parse.Link> vols = page.vols;
        // With fewer than two volumes nothing is offered for choice and an empty plan is sent.
        if (vols.size() < 2) { startDownload(new ArrayList<>()); return; }
        String[] names = new String[vols.size()];
        boolean[] checked = new boolean[vols.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = "0".equals(vols.get(i).url) ? L.t("intro") : L.f("vol_n", vols.get(i).label);
            // Every volume starts ticked, so one tap on start keeps them all.
            checked[i] = true;
        }
        // Ticks are written straight into checked; on start the ticked volumes form the plan in
        // page order, and an empty selection closes the dialog without starting anything.
        Ui.dialog(this).setTitle(L.t("dl_pick_vols"))
                .setMultiChoiceItems(names, checked, (d, w, on) -> checked[w] = on)
                .setPositiveButton(L.t("dl_start"), (d, w) -> {
                    List<Offline.Vol> plan = new ArrayList<>();
                    for (int i = 0; i < names.length; i++) {
                        if (checked[i]) plan.add(new Offline.Vol(vols.get(i).url, vols.get(i).label));
                    }
                    if (!plan.isEmpty()) startDownload(plan);
                })
                .setNegativeButton(L.t("cancel"), null).show();
    }

    private void startDownload(List<Offline.Vol> plan) {
        // The book is queued before the service starts, and the card is redrawn at once rather
        // than waiting for the listener.
        Offline.enqueue(lib, bookId, title, author(), plan);
        DownloadService.start(this);
        Ui.toast(this, L.t("off_started"));
        fillOffline();
    }

    private void toggleSaved() {
        if (page == null) return;
        // toggleSaved returns the new state, which picks the toast; render then updates both the
        // header icon and the save button's label.
        boolean saved = S.toggleSaved(new Store.Item("book", url, title, author()));
        Ui.toast(this, L.t(saved ? "book_saved" : "book_unsaved"));
        render();
    }

    private void searchInBook() {
        // Each submitted query is recorded as a recent search before the in-book search address is
        // opened.
        Ui.prompt(this, L.f("search_in_q", title), L.t("word_or_phrase"), null, L.t("search"), q -> {
            S.addRecentSearch(q);
            Router.open(this, lib.searchInBook(bookId, q), q);
        });
    }
}
