/*
 * Drives BookActivity through the shared helpers. Each test launches a book page for an address
 * from Lib.book, waits until parsed text is on screen, clicks by visible label, then checks the
 * Store, the next started activity or service, the download manager request or the network cache.
 */
package com.solderel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The book page: save, continue, the site's PDF and offline downloads read with no network. */
public class BookTest extends AppTest {

    /**
     * Only the address extra is given; the title comes from the loaded page.
     */
    static BookActivity book(Lib lib, String id) {
        return launch(BookActivity.class, new Intent().putExtra("url", lib.book(id)));
    }

    @Test
    public void saveContinueAndHistory() throws Exception {
        BookActivity b = book(Lib.MAIN, "10003");
        await(() -> screen(b).contains("رسالة في اللغة"));
        // Loading the page alone records it as the newest history entry.
        assertEquals("book", b.S.history().get(0).kind);
        click(b, L.t("save"));
        assertEquals(Lib.MAIN.book("10003"), b.S.saved("book").get(0).url);
        assertTrue(screen(b).contains(L.t("saved_state")));
        // The key "0:10003" matches what BookActivity builds from the main library's id and the
        // book id.
        b.S.setBookPos("0:10003", Lib.MAIN.url("10003/2/5"), "2", "2", "5");
        // A second launch is needed because the continue button is drawn from the position read
        // during render.
        BookActivity again = book(Lib.MAIN, "10003");
        await(() -> screen(again).contains(L.f("continue_x", L.pos("2", "2", "5"))));
        click(again, L.f("continue_x", L.pos("2", "2", "5")));
        assertEquals(Lib.MAIN.url("10003/2/5"), next(again).getIntent().getStringExtra("url"));
        // The same button, now labelled as saved, removes the book again.
        click(again, L.t("saved_state"));
        assertTrue(again.S.saved("book").isEmpty());
    }

    @Test
    public void sitePdfGoesToTheDownloadManager() throws Exception {
        BookActivity b = book(Lib.SUNNI, "20004");
        await(() -> screen(b).contains(L.t("pdf")));
        click(b, L.t("pdf"));
        DownloadManager dm = (DownloadManager) b.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(Lib.SUNNI.url("pdf/20004/1"), shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    @Test
    public void pdfOfAPageRangeFetchesItsPages() throws Exception {
        BookActivity b = book(Lib.MAIN, "10004");
        await(() -> screen(b).contains(L.t("m_pdf_vol")));
        click(b, L.t("m_pdf_vol"));
        AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) edits(range.getWindow().getDecorView()).get(1)).setText("3");
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the dialog's own show listener sets its button
        range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the progress dialog's writing stage, by which time the pages have been
        // fetched.
        await(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(L.t("pdf_writing")));
        for (int p = 1; p <= 3; p++) assertNotNull(Net.cached(Lib.MAIN.url("10004/1/" + p)));
        assertEquals(null, Net.cached(Lib.MAIN.url("10004/1/4")));
    }

    @Test
    public void offlineDownloadOfChosenVolumesThenReadWithoutNetwork() throws Exception {
        BookActivity b = book(Lib.MAIN, "10006");
        await(() -> screen(b).contains(L.t("dl_start")));
        click(b, L.t("dl_start"));
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every row starts ticked, so choosing row 0 unticks the first volume and leaves two.
        choose(0); // untick volume 1
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> Offline.get(0, "10006") != null);
        assertEquals(2, Offline.get(0, "10006").vols.size());
        Intent started = shadowOf(b).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // The recorded start intent is delivered to a service built from it, which runs the queued
        // downloads.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        Offline.Book done = Offline.get(0, "10006");
        await(() -> done.complete());
        // Volumes 2 and 3 of four pages each.
        assertEquals(8, done.total());
        // The stored page now answers Net.get as a cache hit.
        Net.Resp page = Net.get(Lib.MAIN.url("10006/3/4"), false);
        assertTrue(page.fromCache);
        assertNotNull(Offline.read(Lib.MAIN.url("10006/3/4")));
        // The unticked first volume was never stored.
        assertEquals(null, Offline.read(Lib.MAIN.url("10006/1/1")));
        // The book screen's offline card reaches the done status.
        await(() -> screen(b).contains(L.t("dl_done")));
    }
}
