/*
 * Builds and refreshes the saved-items page shown inside MainActivity, with a segmented switch
 * over saved books, bookmarked pages, reading history and offline downloads. view creates the
 * layout once and returns the same root afterwards. onShow must follow it, since it subscribes to
 * offline changes, redraws the segments and fills the list. fill reads the tab field to choose the
 * data source and hands the offline tab to fillOffline. Each delete, clear or tab change calls
 * fill again to rebuild the rows from scratch. Rows open their target through Router, except
 * bookmarks, which go straight to the reader.
 */
package com.solderel.library;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Saved screen: books, bookmarks, history and downloaded books, with styled rows. */
final class SavedScreen {

    /**
     * Host activity; palette and store are taken from its P and S fields at construction.
     */
    private final MainActivity a;
    private final Palette palette;
    private final Store store;

    int tab = 0; // 0 books, 1 bookmarks, 2 history, 3 offline
    private LinearLayout root, segRow, list;
    /**
     * Runs on offline download changes. It redraws only while the offline tab is selected and the
     * list is on screen, so updates arriving on other tabs leave their rows alone.
     */
    private final Runnable offListener = () -> {
        if (tab == 3 && list != null && list.isShown()) fill();
    };

    SavedScreen(MainActivity a) {
        this.a = a;
        this.palette = a.P;
        this.store = a.S;
    }

    View view() {
        // Built once; later calls return the same tree, so segRow and list stay the views that
        // buildSeg and fill write into.
        if (root != null) return root;
        root = Ui.vbox(a);
        LinearLayout head = a.header(L.t("saved"),
                L.t("saved_sub"));
        segRow = Ui.hbox(a);
        segRow.setBackground(Ui.round(0x26FFFFFF, Ui.dp(a, 50)));
        segRow.setPadding(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
        head.addView(segRow, Ui.lpm(a, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 14, 0, 0));
        root.addView(head);

        ScrollView sv = new ScrollView(a);
        list = Ui.vbox(a);
        list.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 24));
        sv.addView(list);
        // Zero height with weight 1 lets the scroll area take all the height left below the
        // header.
        root.addView(sv, Ui.lp(-1, 0, 1));
        return root;
    }

    void onShow() {
        // Subscribes before filling so download progress that arrives later redraws the offline
        // tab.
        Offline.listen(offListener);
        buildSeg();
        fill();
    }

    private void buildSeg() {
        // Segments are rebuilt from scratch each time, so the highlight follows the current tab.
        segRow.removeAllViews();
        String[] labels = {L.t("seg_books"),
                L.t("seg_bookmarks"),
                L.t("seg_history"),
                L.t("seg_offline")};
        for (int i = 0; i < labels.length; i++) {
            boolean sel = i == tab;
            TextView seg = Ui.text(a, labels[i], 13.5f, sel ? 0xFF1B1204 : 0xFFFFFFFF, true);
            seg.setSingleLine(true);
            seg.setGravity(Gravity.CENTER);
            seg.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 8));
            // The selected segment is a gold pill with no click handler, so tapping it again does
            // nothing.
            if (sel) seg.setBackground(Ui.round(palette.gold, Ui.dp(a, 50)));
            else {
                // Copy of the loop index for the lambda; switching calls onShow so both the
                // segments and the list are redrawn.
                final int t = i;
                Ui.clickable(seg, Ui.round(0x00000000, Ui.dp(a, 50)), 0x33FFFFFF, v -> {
                    tab = t;
                    onShow();
                });
            }
            segRow.addView(seg, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void fill() {
        list.removeAllViews();
        // The offline tab has its own source and row style, so it returns before the Store lookup.
        if (tab == 3) { fillOffline(); return; }
        List<Store.Item> items = tab == 0 ? store.saved("book")
                : tab == 1 ? store.saved("page") : store.history();

        if (items.isEmpty()) {
            // Indexed by tab, which is 0, 1 or 2 here because tab 3 returned above.
            String[] msgs = {L.t("empty_books"),
                    L.t("empty_bookmarks"),
                    L.t("empty_history")};
            View empty = BaseActivity.stateView(a, palette,
                    tab == 2 ? R.drawable.ic_history : R.drawable.ic_bookmark_border,
                    L.t("nothing_here"), msgs[tab], null, null);
            empty.setPadding(Ui.dp(a, 24), Ui.dp(a, 60), Ui.dp(a, 24), 0);
            list.addView(empty, Ui.lp(-1, -2));
            return;
        }

        // Only history gets a count and a clear-all action; its rows carry no delete button.
        if (tab == 2) {
            LinearLayout head = Ui.hbox(a);
            head.addView(Ui.text(a, L.f("n_items", items.size()), 13,
                    palette.text3, false), Ui.lp(0, -2, 1));
            TextView clear = Ui.text(a, L.t("clear_history"), 13,
                    palette.danger, true);
            clear.setPadding(Ui.dp(a, 8), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 8));
            // Clearing asks for confirmation first, then refills, which shows the empty state.
            clear.setOnClickListener(v -> Ui.dialog(a)
                    .setMessage(L.t("confirm_clear_history"))
                    .setPositiveButton(L.t("clear"), (d, w) -> { store.clearHistory(); fill(); })
                    .setNegativeButton(L.t("cancel"), null).show());
            head.addView(clear);
            list.addView(head);
        }
        for (Store.Item it : items)
            list.addView(row(it), Ui.lpm(a, -1, -2, 0, 4, 0, 4));
    }

    private void fillOffline() {
        List<Offline.Book> books = Offline.all();
        if (books.isEmpty()) {
            View empty = BaseActivity.stateView(a, palette, R.drawable.ic_offline,
                    L.t("nothing_here"),
                    L.t("empty_offline"), null, null);
            empty.setPadding(Ui.dp(a, 24), Ui.dp(a, 60), Ui.dp(a, 24), 0);
            list.addView(empty, Ui.lp(-1, -2));
            return;
        }
        // Summary line with the number of downloaded books and their combined size, made readable
        // by Net.human.
        TextView meta = Ui.text(a, L.f("offline_books_v", books.size(),
                Net.human(Offline.totalBytes())), 13, palette.text3, false);
        meta.setPadding(Ui.dp(a, 4), 0, Ui.dp(a, 4), Ui.dp(a, 6));
        list.addView(meta);
        for (Offline.Book b : books) {
            LinearLayout row = Ui.hbox(a);
            row.setPadding(Ui.dp(a, 12), Ui.dp(a, 11), Ui.dp(a, 6), Ui.dp(a, 11));
            // Completed downloads get the done icon and a green tint; the others keep the primary
            // colours.
            boolean done = b.complete();
            row.addView(Ui.iconTile(a, done ? R.drawable.ic_offline_done : R.drawable.ic_offline,
                    done ? 0xFF2E7D32 : palette.primary, done ? 0x1F2E7D32 : palette.primarySoft,
                    42, 12));
            LinearLayout info = Ui.vbox(a);
            info.setPaddingRelative(Ui.dp(a, 12), 0, Ui.dp(a, 4), 0);
            // An empty title falls back to the generic book label.
            info.addView(Ui.lines(Ui.text(a, b.title.isEmpty()
                    ? L.t("book") : b.title, 15, palette.text, true), 2));
            if (!b.author.isEmpty())
                info.addView(Ui.lines(Ui.text(a, b.author, 13, palette.text2, false), 1));
            info.addView(Ui.lines(Ui.text(a, b.library().shortLabel() + " · "
                    + Offline.status(b), 11.5f, done ? 0xFF2E7D32 : palette.text3, false), 2));
            row.addView(info, Ui.lp(0, -2, 1));
            // Deleting removes the download only after confirmation, then redraws the list and
            // confirms with a toast.
            row.addView(Ui.iconButton(a, R.drawable.ic_delete, palette.text3, palette.primarySoft,
                    v -> Ui.dialog(a).setMessage(L.f("dl_confirm_delete", b.title))
                            .setPositiveButton(L.t("delete"), (d, w) -> {
                                Offline.delete(b);
                                fill();
                                Ui.toast(a, L.t("deleted"));
                            })
                            .setNegativeButton(L.t("cancel"), null).show()));
            Ui.clickable(row, Ui.round(palette.surface, Ui.dp(a, 16), palette.stroke, 1),
                    palette.primarySoft, v -> Router.open(a, b.url(), b.title));
            list.addView(row, Ui.lpm(a, -1, -2, 0, 4, 0, 4));
        }
    }

    private View row(Store.Item it) {
        LinearLayout row = Ui.hbox(a);
        row.setPadding(Ui.dp(a, 12), Ui.dp(a, 11), Ui.dp(a, 6), Ui.dp(a, 11));
        // Any kind other than "book" is treated as a bookmarked page.
        boolean book = "book".equals(it.kind);
        row.addView(Ui.iconTile(a, book ? R.drawable.ic_book : R.drawable.ic_bookmark,
                palette.primary, palette.primarySoft, 42, 12));
        LinearLayout info = Ui.vbox(a);
        info.setPaddingRelative(Ui.dp(a, 12), 0, Ui.dp(a, 4), 0);
        info.addView(Ui.lines(Ui.text(a, it.title, 15, palette.text, true), 2));
        String sub = it.subtitle();
        Lib lib = Lib.of(it.url);
        // The library's short label comes first, or nothing when the URL matches no library,
        // followed by the entry's relative age, e.g. " · 2 hours ago" for an unknown library.
        String meta = (lib != null ? lib.shortLabel() : "") + " · "
                + DateUtils.getRelativeTimeSpanString(it.time);
        if (!sub.isEmpty())
            info.addView(Ui.lines(Ui.text(a, sub, 13, palette.text2, false), 1));
        info.addView(Ui.lines(Ui.text(a, meta, 11.5f, palette.text3, false), 1));
        row.addView(info, Ui.lp(0, -2, 1));
        // History entries cannot be removed one by one; saved books and bookmarks can, and the
        // list refreshes right after.
        if (tab != 2)
            row.addView(Ui.iconButton(a, R.drawable.ic_delete, palette.text3, palette.primarySoft,
                    v -> { store.removeSaved(it.url); fill(); }));
        Ui.clickable(row, Ui.round(palette.surface, Ui.dp(a, 16), palette.stroke, 1),
                palette.primarySoft, v -> {
                    // Books go through Router, which picks the book or reader screen from the URL;
                    // bookmarks open the reader at the saved page.
                    if (book) { Router.open(a, it.url, it.title); }
                    else {
                        Intent in = new Intent(a, ReaderActivity.class);
                        in.putExtra(Router.EXTRA_URL, it.url);
                        in.putExtra(Router.EXTRA_TITLE, it.title);
                        a.startActivity(in);
                    }
                });
        return row;
    }
}
