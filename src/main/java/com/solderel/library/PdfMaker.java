/*
 * Shows a dialog for choosing a volume and page range of the current book. It then fetches those
 * pages on a small thread pool and joins their content into one right-to-left HTML document with a
 * cover and a header for each page. That document is loaded into a hidden WebView, and once its
 * fonts are ready android.print renders it to a PDF in the cache folder. The PDF is then copied
 * into a Download subfolder and offered for opening or sharing. Control runs show → build → print
 * → save, and the static keep field holds the single live print WebView used by print, release and
 * save's error path. A 45-second watchdog and a shared fired flag let only the first of success,
 * fallback or timeout handle the progress dialog.
 */
package com.solderel.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches a page range of a book and turns it into one printable PDF.
 *
 * The captured page contents are wrapped in a print-only document with its own typography,
 * A4 page geometry, page breaks, a cover and a per-page header.
 *
 * The PDF is produced by an offscreen WebView driven through android.print and then written
 * to the Download folder; if that fails, the system print sheet is offered instead.
 */
final class PdfMaker {

    /**
     * Subfolder under Download, used for the MediaStore relative path, for the older file paths
     * and in the text of the saved dialog.
     */
    static final String FOLDER = "LanternLibrary";
    /**
     * Upper bound on pages per export; the click handler in show trims a longer range to this many
     * pages from its lower end.
     */
    static final int MAX_PAGES = 50;

    private PdfMaker() {}

    // ==========================================================================
    // Entry point: pick volume + range, then generate.
    // ==========================================================================

    static void show(BaseActivity a, Lib lib, Parse.Page page) {
        // Without a book id no page URL can be built, so the dialog is not shown.
        if (page == null || page.bookId == null) return;
        Palette p = a.P;
        LinearLayout box = Ui.vbox(a);
        box.setPadding(Ui.dp(a, 22), Ui.dp(a, 8), Ui.dp(a, 22), 0);

        // ---- Volume ----
        Spinner volPicker = new Spinner(a);
        // volNames runs parallel to page.vols, so one spinner position indexes both lists.
        String[] volNames = new String[page.vols.size()];
        int sel = 0;
        for (int i = 0; i < page.vols.size(); i++) {
            Parse.Link v = page.vols.get(i);
            // The volume whose url is "0" gets the intro label; every other volume gets the
            // numbered label built from its own label.
            volNames[i] = "0".equals(v.url) ? L.t("intro")
                    : L.f("vol_n", v.label);
            // The preselected entry is one flagged selected or matching the current volume; if
            // several match the last wins, and if none match the first is used.
            if (v.selected || v.url.equals(page.vol)) sel = i;
        }
        // The picker is added only when there is a real choice; otherwise the click handler uses
        // page.vol and ignores the spinner.
        if (page.vols.size() > 1) {
            TextView lab = Ui.text(a, L.t("volume"), 13, p.text2, false);
            box.addView(lab);
            volPicker.setAdapter(new ArrayAdapter<>(a,
                    android.R.layout.simple_spinner_dropdown_item, volNames));
            volPicker.setSelection(sel);
            box.addView(volPicker, Ui.lpm(a, -1, -2, 0, 4, 0, 12));
        }

        // ---- From / To ----
        int totalPages = lastPage(page);
        // Default range starts at the current page (1 if it is missing or below 1) and spans 20
        // pages: page 7 gives 7–26, clipped to 7–15 when the last page is known to be 15.
        int from = num(page.page, 1);
        if (from < 1) from = 1;
        int to = from + 19;
        if (totalPages > 0) to = Math.min(to, totalPages);

        LinearLayout range = Ui.hbox(a);
        EditText fromIn = Ui.input(a, p, L.t("pdf_from"));
        EditText toIn = Ui.input(a, p, L.t("pdf_to"));
        fromIn.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        toIn.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        fromIn.setGravity(Gravity.CENTER);
        toIn.setGravity(Gravity.CENTER);
        // Seed both fields with the default range.
        fromIn.setText(String.valueOf(from));
        toIn.setText(String.valueOf(to));
        LinearLayout fromBox = Ui.vbox(a);
        LinearLayout toBox = Ui.vbox(a);
        fromBox.addView(Ui.text(a, L.t("pdf_from"), 13, p.text2, false));
        fromBox.addView(fromIn, Ui.lpm(a, -1, -2, 0, 4, 0, 0));
        toBox.addView(Ui.text(a, L.t("pdf_to"), 13, p.text2, false));
        toBox.addView(toIn, Ui.lpm(a, -1, -2, 0, 4, 0, 0));
        range.addView(fromBox, Ui.lpm(a, 0, -2, 0, 0, 6, 0));
        ((LinearLayout.LayoutParams) fromBox.getLayoutParams()).weight = 1;
        range.addView(toBox, Ui.lpm(a, 0, -2, 6, 0, 0, 0));
        ((LinearLayout.LayoutParams) toBox.getLayoutParams()).weight = 1;
        box.addView(range);

        TextView note = Ui.text(a, L.f("pdf_note", MAX_PAGES), 12.5f, p.text3, false);
        note.setPadding(0, Ui.dp(a, 12), 0, 0);
        note.setLineSpacing(0, 1.2f);
        box.addView(note);

        // The positive listener is null here and set in the show listener below, so the dialog
        // closes only when dismiss is called explicitly.
        AlertDialog dlg = Ui.dialog(a)
                .setTitle(L.t("pdf_title"))
                .setView(box)
                .setPositiveButton(L.t("pdf_make"), null)
                .setNegativeButton(L.t("cancel"), null)
                .create();
        // AlertDialog closes on any button with a listener from the builder; replacing the
        // button's own click listener keeps the dialog open after a bad range, with a toast.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // num returns -1 only when a field holds no digits, so this is the only input
            // rejected; signs are dropped, so "-5" reads as 5.
            int f = num(fromIn.getText().toString(), -1);
            int t = num(toIn.getText().toString(), -1);
            if (f < 0 || t < 0) { Ui.toast(a, L.t("pdf_bad_range")); return; }
            // A reversed range is swapped rather than refused: 30 and 10 become 10–30.
            if (t < f) { int x = f; f = t; t = x; }
            // An over-long range keeps its start and trims its end: 10–80 becomes 10–59, with a
            // toast naming the limit.
            if (t - f + 1 > MAX_PAGES) {
                t = f + MAX_PAGES - 1;
                Ui.toast(a, L.f("pdf_capped", MAX_PAGES));
            }
            // With a picker, the spinner position selects both the url and the label; otherwise
            // the current volume and its text from L.volText are used.
            String volUrl = page.vols.size() > 1
                    ? page.vols.get(volPicker.getSelectedItemPosition()).url : page.vol;
            String volName = page.vols.size() > 1
                    ? volNames[volPicker.getSelectedItemPosition()] : L.volText(page.vol, page.volLabel);
            // Falls back to volume "1" so the fetch URL always has a volume segment.
            if (volUrl == null || volUrl.isEmpty()) volUrl = "1";
            // Closed first, because build opens its own progress dialog.
            dlg.dismiss();
            build(a, lib, page, volUrl, volName, f, t);
        }));
        dlg.show();
    }

    /**
     * Takes the third segment of the last-page link as the page count, or -1 when the link is
     * missing, has fewer than three segments or has no digits there.
     */
    private static int lastPage(Parse.Page page) {
        if (page.last == null) return -1;
        java.util.List<String> seg = Parse.segments(page.last);
        if (seg.size() > 2) return num(seg.get(2), -1);
        return -1;
    }

    // Accepts Latin, Arabic-Indic and Persian digits; all three are normalised to ASCII
    // before parsing.
    private static int num(String s, int def) {
        if (s == null) return def;
        s = s.trim();
        StringBuilder digits = new StringBuilder();
        // Every other character, including signs, spaces and separators, is dropped, so "12 ab 3"
        // parses as 123.
        for (char c : s.toCharArray()) {
            if (c >= '0' && c <= '9') digits.append(c);
            else if (c >= '\u0660' && c <= '\u0669') digits.append((char) (c - 0x0660 + '0'));
            else if (c >= '\u06F0' && c <= '\u06F9') digits.append((char) (c - 0x06F0 + '0'));
        }
        // parseInt throws when there are more digits than an int can hold; that case also yields
        // def.
        try {
            return digits.length() == 0 ? def : Integer.parseInt(digits.toString());
        } catch (Exception e) {
            return def;
        }
    }

    // ==========================================================================
    // Fetch + extract
    // ==========================================================================

    private static void build(BaseActivity a, Lib lib, Parse.Page page, String vol,
                              String volName, int from, int to) {
        Palette p = a.P;
        // The range is inclusive: 10–59 gives 50, which sizes the bar and both result arrays.
        int count = to - from + 1;
        LinearLayout prog = Ui.vbox(a);
        prog.setPadding(Ui.dp(a, 22), Ui.dp(a, 14), Ui.dp(a, 22), Ui.dp(a, 4));
        TextView pt = Ui.text(a, L.f("pdf_loading", 0, count), 14, p.text, false);
        prog.addView(pt);
        ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(count);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(p.primary));
        prog.addView(bar, Ui.lpm(a, -1, -2, 0, 12, 0, 0));

        // Set by the Cancel button on the main thread and read by the worker tasks and the posted
        // UI updates; once it is set, pending tasks skip their fetch and no further UI update or
        // print happens.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        // Not cancelable, so back and outside touches do nothing; only Cancel, which also sets the
        // flag, closes it.
        AlertDialog dlg = Ui.dialog(a)
                .setTitle(L.t("pdf_title"))
                .setView(prog)
                .setCancelable(false)
                .setNegativeButton(L.t("cancel"), (d, w) -> cancelled.set(true))
                .create();
        dlg.show();

        // Slots are indexed by offset from `from`, and each task writes only its own slot; a null
        // html slot marks a failed page.
        String[] html = new String[count];
        String[] labels = new String[count];
        // Counts finished tasks, including failures; the task that brings it to count triggers
        // output. Tasks skipped after cancel never increment it.
        AtomicInteger done = new AtomicInteger();
        // Three fetches run at once; finishing order does not matter because results land in
        // indexed slots.
        ExecutorService es = Executors.newFixedThreadPool(3);
        for (int i = 0; i < count; i++) {
            final int idx = i;
            es.execute(() -> {
                if (cancelled.get()) return;
                // Page URL is bookId/vol/pageNumber, resolved through lib.url.
                String url = lib.url(page.bookId + "/" + vol + "/" + (from + idx));
                try {
                    // If a response came from cache but parses to no content, the page is fetched
                    // once more with the flag false and parsed again.
                    Net.Resp pr = Net.get(url, true);
                    Parse.Page parsed = Parse.page(pr.body, url);
                    if (pr.fromCache && parsed.contentHtml.trim().isEmpty()) {
                        pr = Net.get(url, false);
                        parsed = Parse.page(pr.body, url);
                    }
                    html[idx] = parsed.contentHtml;
                    // Prefers the page label found by the parser, and falls back to the requested
                    // number.
                    labels[idx] = parsed.page != null && !parsed.page.isEmpty()
                            ? parsed.page : String.valueOf(from + idx);
                } catch (Exception e) {
                    // A network or parse failure leaves a null slot, which html() renders as a
                    // missing-page placeholder; its label stays null and the number is used
                    // instead.
                    html[idx] = null;
                }
                // Captured now because the UI update runs later on the main thread.
                int d2 = done.incrementAndGet();
                Async.MAIN.post(() -> {
                    // After a cancel, progress and output stop here.
                    if (cancelled.get()) return;
                    bar.setProgress(d2);
                    pt.setText(L.f("pdf_loading", d2, count));
                    // incrementAndGet hands out each value once, so only one update reaches count
                    // and continues to printing.
                    if (d2 == count) {
                        es.shutdown();
                        int got = 0;
                        // Only non-blank pages count; if none were fetched nothing is printed and
                        // the dialog closes.
                        for (String h : html) if (h != null && !h.trim().isEmpty()) got++;
                        if (got == 0) {
                            dlg.dismiss();
                            Ui.toast(a, L.t("pdf_failed"));
                            return;
                        }
                        // Falls back to the activity's title text when the page carries no book
                        // name.
                        String book = page.bookName != null && !page.bookName.isEmpty()
                                ? page.bookName : a.tTitle.getText().toString();
                        pt.setText(L.t("pdf_writing"));
                        // Writing reports no progress, so the bar switches to indeterminate.
                        bar.setIndeterminate(true);
                        // Writing can no longer be cancelled: disable the negative button.
                        android.widget.Button nb = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                        if (nb != null) nb.setEnabled(false);
                        // The progress dialog is handed on; save, the fallback path or the
                        // watchdog dismisses it.
                        print(a, book, page.author, volName, from, to, html, labels, dlg);
                    }
                });
            });
        }
        // Queued tasks still run (or skip after cancel); the threads end after the last one.
        es.shutdown();
    }

    // ==========================================================================
    // HTML -> PDF (offscreen WebView -> android.print -> Download/)
    // ==========================================================================

    /** Kept so the WebView is not garbage-collected mid-print. */
    private static WebView keep;

    /**
     * Builds the document and a job name, loads the document into a new hidden WebView and, after
     * load and fonts, writes the PDF to the cache before passing it to save.
     */
    private static void print(BaseActivity a, String book, String author, String volName,
                              int from, int to, String[] html, String[] labels, AlertDialog prog) {
        String doc = html(a, book, author, volName, from, to, html, labels);
        // The name has the form "Book - Vol 2 - 10-59" and is used as the print job name and the
        // file stem.
        String file = book + " - " + volName + " - " + from + "-" + to;
        // Characters not allowed in file names, plus newlines and tabs, become spaces, and
        // whitespace runs collapse: "A/B:  C" becomes "A B C".
        file = file.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", " ").replaceAll("\\s+", " ").trim();

        // One print WebView per generation: drop any previous one first.
        release();
        final String job = file;

        WebView wv = new WebView(a);
        // Stored before anything else so that release and save's error path can find it.
        keep = wv;
        // Host the WebView invisibly at 1x1 in the window so it can be laid out and drawn.
        wv.setAlpha(0f);
        wv.setFocusable(false);
        // If attaching fails the error is ignored and the WebView still loads the document.
        try {
            ((android.view.ViewGroup) a.getWindow().getDecorView()).addView(wv,
                    new android.widget.FrameLayout.LayoutParams(1, 1));
        } catch (Exception ignored) { }
        wv.getSettings().setJavaScriptEnabled(true);
        // File access is off; the font reaches the page through asset interception instead.
        wv.getSettings().setAllowFileAccess(false);

        // A one-element array so lambdas can set it; the watchdog, the writer callback and the
        // catch block all run on the main thread, and the first to act sets it and the others
        // return.
        final boolean[] fired = { false };
        // Backstop: whichever branch below fails to report back, the dialog is going away.
        final Runnable watchdog = () -> {
            if (fired[0]) return;
            fired[0] = true;
            dismiss(prog);
            release();
            Ui.toast(a, L.t("pdf_failed"));
        };
        // After 45 seconds without a result, the watchdog closes the dialog and reports failure.
        Async.MAIN.postDelayed(watchdog, 45000);
        wv.setWebViewClient(new WebViewClient() {
            // onPageFinished can fire more than once; this flag makes the print start only once.
            boolean started;
            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(
                    WebView w, android.webkit.WebResourceRequest req) {
                // Every request passes through asset(); only font URLs get a response, and null
                // lets the others load normally.
                return asset(a, req.getUrl().toString());
            }
            @Override
            public void onPageFinished(WebView w, String u) {
                if (started) return;
                started = true;
                // Wait for the embedded Naskh face to load before printing.
                final BaseActivity act = a;
                waitFonts(act, w, 0, () -> {
                    // Stops if the watchdog already acted or the activity is closing.
                    if (fired[0] || act.isFinishing()) return;
                    // Fixed A4 page at 600 dpi, no minimum margins (the CSS sets them), in colour.
                    android.print.PrintAttributes attrs = new android.print.PrintAttributes.Builder()
                            .setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4)
                            .setResolution(new android.print.PrintAttributes.Resolution(
                                    "pdf", "pdf", 600, 600))
                            .setMinMargins(android.print.PrintAttributes.Margins.NO_MARGINS)
                            .setColorMode(android.print.PrintAttributes.COLOR_MODE_COLOR)
                            .build();
                    // Fixed cache path, so each export overwrites the previous temporary file.
                    File tmp = new File(new File(act.getCacheDir(), "pdf"), "out.pdf");
                    try {
                        // The result callback is reposted to the main thread, so fired is checked
                        // there against the watchdog.
                        android.print.PdfWriter.write(w.createPrintDocumentAdapter(job),
                                attrs, tmp, (ok, msg) -> Async.MAIN.post(() -> {
                                    if (fired[0]) return;
                                    fired[0] = true;
                                    Async.MAIN.removeCallbacks(watchdog);
                                    // On success the file is copied out; on failure the same
                                    // WebView is offered to the system print sheet.
                                    if (ok) save(act, tmp, job + ".pdf", prog);
                                    else {
                                        dismiss(prog);
                                        systemPrint(act, w, job);
                                    }
                                }));
                    } catch (Throwable t) {
                        // If the headless writer cannot be started, fall back to the system
                        // print service.
                        fired[0] = true;
                        Async.MAIN.removeCallbacks(watchdog);
                        dismiss(prog);
                        systemPrint(act, w, job);
                    }
                });
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView w, android.webkit.WebResourceRequest req) {
                // Blocks every navigation, so links in page content cannot replace the document.
                return true;
            }
        });
        // Uses the same origin as the font URL in the stylesheet, so that request reaches
        // shouldInterceptRequest.
        wv.loadDataWithBaseURL("https://appassets.local/", doc, "text/html", "utf-8", null);
    }

    private static void dismiss(AlertDialog d) {
        // Closes the dialog only if it is still showing, and ignores errors from a dialog whose
        // window is gone.
        try { if (d != null && d.isShowing()) d.dismiss(); } catch (Exception ignored) { }
    }

    /** Detach and destroy the printing WebView so the next generation starts clean. */
    private static void release() {
        WebView w = keep;
        if (w == null) return;
        try {
            android.view.ViewParent vp = w.getParent();
            // Detached from the decor view before destroy.
            if (vp instanceof android.view.ViewGroup) ((android.view.ViewGroup) vp).removeView(keep);
        } catch (Exception ignored) { }
        try { keep.destroy(); } catch (Exception ignored) { }
        // Cleared so that a later release or save error path sees no WebView.
        keep = null;
    }

    /**
     * Opens the system print sheet at A4 with the WebView's adapter, then shows a hint toast; any
     * error shows the failure toast.
     */
    private static void systemPrint(BaseActivity a, WebView w, String job) {
        try {
            android.print.PrintManager pm = (android.print.PrintManager)
                    a.getSystemService(Context.PRINT_SERVICE);
            android.print.PrintAttributes attrs = new android.print.PrintAttributes.Builder()
                    .setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4)
                    .build();
            pm.print(job, w.createPrintDocumentAdapter(job), attrs);
            Ui.toast(a, L.t("pdf_save_hint"));
        } catch (Exception e) {
            Ui.toast(a, L.t("pdf_failed"));
        }
    }

    /** Write the PDF into the app's folder under the public Download directory. */
    private static void save(BaseActivity a, File tmp, String name, AlertDialog prog) {
        // The first lambda does the copy and returns the Uri passed to the second; an exception
        // from it goes to the third.
        Async.run(a, () -> {
            // From API 29 the file goes through MediaStore Downloads under Download/FOLDER.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                android.content.ContentResolver cr = a.getContentResolver();
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/pdf");
                cv.put(android.provider.MediaStore.Downloads.RELATIVE_PATH,
                        android.os.Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER);
                // Marked pending so the entry stays hidden until the copy finishes and the flag is
                // cleared below.
                cv.put(android.provider.MediaStore.Downloads.IS_PENDING, 1);
                Uri u = cr.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (u == null) throw new IOException("insert failed");
                // Remove the pending entry again if the copy fails.
                try (java.io.InputStream in = new java.io.FileInputStream(tmp);
                     java.io.OutputStream out = cr.openOutputStream(u)) {
                    copy(in, out);
                } catch (IOException ex) {
                    cr.delete(u, null, null);
                    throw ex;
                }
                cv.clear();
                cv.put(android.provider.MediaStore.Downloads.IS_PENDING, 0);
                cr.update(u, cv, null, null);
                // The temp file is deleted only after a successful copy.
                tmp.delete();
                return u;
            }
            // Before scoped storage: use the public Download folder only when the write
            // permission is held, otherwise the app's own external Download folder.
            File publicDir;
            if (a.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                publicDir = new File(android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_DOWNLOADS), FOLDER);
            } else {
                publicDir = new File(a.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), FOLDER);
            }
            // If the folder cannot be created, the file goes straight into the app's external
            // Download folder.
            if (!publicDir.isDirectory() && !publicDir.mkdirs()) {
                publicDir = a.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
            }
            // Don't overwrite an earlier export with the same name; number the new one instead.
            String stem = name.endsWith(".pdf") ? name.substring(0, name.length() - 4) : name;
            File out = new File(publicDir, name);
            // Existing names are numbered: "X.pdf" becomes "X (1).pdf", then "X (2).pdf".
            for (int n = 1; out.exists(); n++) out = new File(publicDir, stem + " (" + n + ").pdf");
            try (java.io.InputStream in = new java.io.FileInputStream(tmp);
                 java.io.OutputStream o = new java.io.FileOutputStream(out)) {
                copy(in, o);
            }
            // Register the file with DownloadManager so it appears in Downloads.
            android.app.DownloadManager dm = (android.app.DownloadManager) a.getSystemService(
                    Context.DOWNLOAD_SERVICE);
            // Registers the file as a visible completed download of type application/pdf with a
            // notification, and returns its id.
            long dlId = dm.addCompletedDownload(out.getName(),
                    L.t("app_name") + " · Lantern Media", true,
                    "application/pdf", out.getAbsolutePath(), out.length(), true);
            // The Uri returned here is the one later used for opening and sharing.
            Uri u = dm.getUriForDownloadedFile(dlId);
            if (u == null) throw new IOException("no uri");
            tmp.delete();
            return u;
        }, uri -> {
            // Success: close progress, drop the print WebView, tap feedback, then show the saved
            // dialog.
            dismiss(prog);
            release();
            Haptic.tap(a);
            savedDialog(a, uri, name);
        }, err -> {
            dismiss(prog);
            // Saving failed: offer the system print sheet while the print WebView is still alive.
            WebView w = keep;
            // Strips ".pdf" so the print job reuses the export name.
            if (w != null) systemPrint(a, w, name.replaceAll("\\.pdf$", ""));
            else Ui.toast(a, L.t("pdf_failed"));
        });
    }

    private static void copy(java.io.InputStream in, java.io.OutputStream out) throws IOException {
        // 64 KiB buffer; read returns -1 at end of stream, which ends the loop.
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        out.flush();
    }

    private static void savedDialog(BaseActivity a, Uri u, String name) {
        // Both a toast and a dialog announce the save; the dialog offers open, share and OK.
        Ui.toast(a, L.t("pdf_saved_title"));
        Ui.dialog(a)
                .setTitle(L.t("pdf_saved_title"))
                .setMessage(L.f("pdf_saved_msg",
                        "Download / " + FOLDER, name))
                .setPositiveButton(L.t("pdf_open"), (d, w) -> {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(u, "application/pdf")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        a.startActivity(i);
                    } catch (Exception e) {
                        // With no PDF viewer installed, it falls back to the share chooser.
                        Ui.toast(a, L.t("pdf_no_viewer"));
                        share(a, u, name);
                    }
                })
                .setNeutralButton(L.t("pdf_share"), (d, w) -> share(a, u, name))
                .setNegativeButton(L.t("ok"), null)
                .show();
    }

    private static void share(BaseActivity a, Uri u, String name) {
        try {
            // Shares the file Uri through a chooser with read permission granted.
            a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, u)
                    .putExtra(Intent.EXTRA_SUBJECT, name)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    L.t("pdf_share")));
        } catch (Exception e) {
            Ui.toast(a, L.t("pdf_failed"));
        }
    }

    /** Poll document.fonts until the embedded face is loaded (or a retry limit is reached). */
    private static void waitFonts(BaseActivity a, WebView w, int tries, Runnable then) {
        // If document.fonts is missing the expression returns 'loaded'. The result arrives as a
        // JSON string, hence contains rather than equals. Checks repeat every 150 ms, and after 20
        // retries the print proceeds anyway.
        w.evaluateJavascript(
                "document.fonts?document.fonts.status:'loaded'",
                v -> {
                    boolean ready = v != null && v.contains("loaded");
                    if (ready || tries >= 20) w.postDelayed(then, 150);
                    else w.postDelayed(() -> waitFonts(a, w, tries + 1, then), 150);
                });
    }

    /** Serves the bundled font assets to the headless print WebView. */
    private static android.webkit.WebResourceResponse asset(Context ctx, String url) {
        final String base = "https://appassets.local/fonts/";
        // Any non-font URL returns null and is handled by the WebView itself.
        if (!url.startsWith(base)) return null;
        try {
            // Asset path keeps the "fonts/" folder.
            java.io.InputStream is = ctx.getAssets().open(url.substring("https://appassets.local/".length()));
            Map<String, String> h = new HashMap<>();
            h.put("Access-Control-Allow-Origin", "*");
            // Every font is served as font/ttf with no text encoding.
            return new android.webkit.WebResourceResponse("font/ttf", null, 200, "OK", h, is);
        } catch (Exception e) {
            // A missing asset returns null, so the request is left to the WebView.
            return null;
        }
    }

    private static String logoDataUri(Context ctx) {
        // Embeds the logo as a base64 data URI so the WebView needs no extra request; null on
        // failure, and the cover then has no image.
        try (java.io.InputStream in = ctx.getResources().openRawResource(R.drawable.brand_logo)) {
            return "data:image/jpeg;base64," + Base64.encodeToString(UrduTranslator.readAll(in), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    // ==========================================================================
    // The print document: its own typography, A4 page geometry, page breaks,
    // per-page header and cover.
    // ==========================================================================

    static String html(Context ctx, String book, String author, String volName,
                       int from, int to, String[] html, String[] labels) {
        // Escaped once and reused on the cover and in every page header.
        String esc = ReaderActivity.esc(book);
        String brand = ReaderActivity.esc(L.t("app_name")) + " · Lantern Media";
        StringBuilder b = new StringBuilder(64 * 1024);
        // Sets a right-to-left Arabic-language document. The brand has its quotes removed because
        // it sits inside a CSS string in the page footer.
        b.append("<!DOCTYPE html><html dir=\"rtl\" lang=\"ar\"><head><meta charset=\"utf-8\"><style>")
         .append("@font-face{font-family:'Naskh';src:url('https://appassets.local/fonts/naskh.ttf')}")
         // Running footer with the brand and page number.
         .append("@page{size:A4;margin:16mm 15mm 18mm 15mm;@bottom-center{content:\"")
         .append(brand.replace("\"", ""))
         .append("   —   \" counter(page);font-family:'Naskh',serif;font-size:8.5pt;color:#8a8a8a}}")
         .append("html,body{margin:0;padding:0;background:#fff}")
         .append("body{font-family:'Naskh',serif;font-size:14pt;line-height:1.95;")
         .append("color:#14181f;text-align:justify;direction:rtl}")
         .append("a{color:inherit;text-decoration:none}.hilight{background:none!important}")
         .append(".KalamateKhas,.KalamateKhas *{color:#7a5410!important}")
         .append("img{max-width:100%;height:auto}table{max-width:100%!important;border-collapse:collapse}hr{border:0;border-top:1px solid #ccc}")
         .append(".cover{height:252mm;display:flex;flex-direction:column;align-items:center;justify-content:center;text-align:center;")
         .append("page-break-after:always;break-after:page}")
         .append(".cover img{width:34mm;border-radius:6mm;margin-bottom:10mm}")
         .append(".cover h1{font-size:25pt;line-height:1.5;color:#0D4372;margin:0 0 4mm}")
         .append(".cover .au{font-size:14pt;color:#444}.cover .rule{width:55mm;height:2px;background:#D69A1A;margin:8mm auto}")
         .append(".cover .meta{font-size:13pt;color:#333}.cover .br{margin-top:22mm;font-size:12pt;color:#0D4372;font-weight:bold}")
         .append(".pg{break-after:page;page-break-after:always}.pg:last-child{break-after:auto;page-break-after:auto}")
         .append(".ph{display:flex;justify-content:space-between;border-bottom:1.5px solid #D69A1A;")
         .append("color:#5b6878;font-size:10pt;line-height:1.6;padding-bottom:2mm;margin-bottom:5mm}")
         .append(".ph b{color:#0D4372}")
         .append(".miss{color:#999;text-align:center;font-size:11pt;padding:20mm 0}")
         .append("</style></head><body>");

        b.append("<div class=\"cover\">");
        String logo = logoDataUri(ctx);
        // The image is added only when the logo could be read.
        if (logo != null) b.append("<img src=\"").append(logo).append("\" alt=\"\">");
        b.append("<h1>").append(esc).append("</h1>");
        // The author line appears only when an author is known.
        if (author != null && !author.isEmpty())
            b.append("<div class=\"au\">").append(ReaderActivity.esc(author)).append("</div>");
        b.append("<div class=\"rule\"></div>")
         .append("<div class=\"meta\">").append(ReaderActivity.esc(volName)).append(" · ")
         .append(ReaderActivity.esc(L.f("pdf_range", from, to))).append("</div>")
         .append("<div class=\"br\">").append(brand).append("</div></div>");

        // One section per slot, each closed with a page break except the last. The header shows
        // the title, volume and page label, and falls back to from + i when the label is null.
        for (int i = 0; i < html.length; i++) {
            b.append("<section class=\"pg\"><div class=\"ph\"><b>").append(esc).append("</b>")
             .append("<span>").append(ReaderActivity.esc(volName)).append(" · ")
             .append(ReaderActivity.esc(L.f("page_n", labels[i] != null ? labels[i] : String.valueOf(from + i))))
             .append("</span></div>");
            // Empty or failed pages get a placeholder, so the page numbering stays continuous.
            if (html[i] == null || html[i].trim().isEmpty()) {
                b.append("<div class=\"miss\">")
                 .append(ReaderActivity.esc(L.t("pdf_page_missing")))
                 .append("</div>");
            } else {
                // Page content is inserted as HTML without escaping, so the page's own markup
                // keeps its layout.
                b.append("<article>").append(html[i]).append("</article>");
            }
            b.append("</section>");
        }
        b.append("</body></html>");
        return b.toString();
    }
}
