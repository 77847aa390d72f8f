package com.solderel.library;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.util.List;

/**
 * Maps a library URL to a native screen. Everything is handled inside
 * the app; unsupported links say so quietly instead of opening a browser.
 */
final class Router {

    static final String EXTRA_URL = "url";
    static final String EXTRA_TITLE = "title";

    private Router() {}

    /** Target activity for a URL, or null when it points outside a known library. */
    static Intent intentFor(Context ctx, String url, String title) {
        Lib lib = Lib.of(url);
        if (lib == null) return null;

        List<String> segs = Parse.segments(url);
        Class<?> cls;
        // A URL with no path goes to the main screen. CLEAR_TOP with SINGLE_TOP brings back an
        // existing MainActivity instead of stacking a new one.
        if (segs.isEmpty()) {
            Intent home = new Intent(ctx, MainActivity.class);
            home.putExtra("lib", lib.id);
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return home;
        }
        String s0 = segs.get(0);
        if (s0.equals("search")) cls = ResultsActivity.class;
        else if (s0.equals("advanced-search")) cls = AdvancedSearchActivity.class;
        else if (Parse.isNum(s0)) {
            // A bare book id opens the book page; deeper paths open the reader.
            cls = segs.size() < 3 && segs.size() != 2 ? BookActivity.class : ReaderActivity.class;
        } else cls = ListActivity.class;

        Intent it = new Intent(ctx, cls);
        it.putExtra(EXTRA_URL, url);
        if (title != null) it.putExtra(EXTRA_TITLE, title);
        return it;
    }

    /** Open a URL in-app. Returns false when the URL can't be handled. */
    static boolean open(Activity ctx, String url, String title) {
        if (url == null) return false;
        Lib lib = Lib.of(url);
        if (lib == null) {
            Ui.toast(ctx, L.t("link_unavailable"));
            return false;
        }
        List<String> segs = Parse.segments(url);

        // PDF link: load the page and render it with PdfMaker.
        if (!segs.isEmpty() && segs.get(0).equals("pdf")) {
            // PdfMaker.show needs a BaseActivity, so other activities get false.
            if (segs.size() >= 2 && ctx instanceof BaseActivity) {
                // The page address is always <id>/<n>/1 with n defaulting to 1, e.g. "pdf/12"
                // gives "12/1/1" and "pdf/12/3" gives "12/3/1".
                String frame = segs.get(1) + "/" + (segs.size() > 2 ? segs.get(2) : "1") + "/1";
                String furl = lib.url(frame);
                Ui.toast(ctx, L.t("loading"));
                Async.run(ctx, () -> Parse.page(Net.get(furl, true).body, furl),
                        p -> PdfMaker.show((BaseActivity) ctx, lib, p),
                        e -> Ui.toast(ctx, L.t("pdf_failed")));
                return true;
            }
            return false;
        }
        // Sections the app doesn't cover are explained in-app, never opened in a browser;
        // a shenasnameh link with a book id opens that book.
        if (!segs.isEmpty() && (segs.get(0).equals("help") || segs.get(0).equals("activities")
                || segs.get(0).equals("shenasnameh"))) {
            // A shenasnameh link with an id reopens as that library's book URL. Without an id it
            // falls through to the toast.
            if (segs.get(0).equals("shenasnameh") && segs.size() > 1)
                return open(ctx, lib.book(segs.get(1)), title);
            Ui.toast(ctx, L.t("section_unavailable"));
            return false;
        }
        Intent it = intentFor(ctx, url, title);
        if (it == null) return false;
        ctx.startActivity(it);
        return true;
    }

    static void openBook(Activity ctx, Lib lib, String mtphr, String title) {
        open(ctx, lib.book(mtphr), title);
    }

    /** Hand a PDF URL to the system download manager. */
    static void download(Activity ctx, String pdfUrl, String title) {
        // Any exception while building or enqueuing the request shows a toast instead of reaching
        // the caller.
        try {
            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            // Characters not allowed in file names (\ / : * ? " < > |) become spaces, and a
            // missing title becomes "book.pdf".
            String name = (title == null ? "book" : title.replaceAll("[\\\\/:*?\"<>|]", " ").trim())
                    + ".pdf";
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(Net.encode(pdfUrl)));
            req.setTitle(name);
            req.setDescription(L.t("app_name") + " · Sample Channel");
            req.addRequestHeader("User-Agent", Net.UA);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            dm.enqueue(req);
            Ui.toast(ctx, L.t("dl_started"));
        } catch (Exception e) {
            Ui.toast(ctx, L.t("dl_failed"));
        }
    }
}
