/*
 * Opens ReaderActivity on catalog paths built by Lib.MAIN.url and drives it through its toolbar
 * icons and overflow menu, checking the position label that L.pos builds. The read helper supplies
 * the url extra the reader is launched with. The menu helper opens the overflow popup and fires
 * its click listener on the item with the given id. The second test then reads Store.get(r) to
 * check that opening a page recorded it in three places: last read, first in history and the
 * book's position. It also checks that the bookmark icon toggles a saved page.
 */
package com.solderel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.PopupMenu;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Reading: pages, contents, go to page across volumes, bookmark, history and last position. */
public class ReaderTest extends AppTest {

    static ReaderActivity read(String path) {
        return launch(ReaderActivity.class, new Intent().putExtra("url", Lib.MAIN.url(path)));
    }

    static void menu(ReaderActivity r, int item) {
        clickIcon(r, R.drawable.ic_more_vert);
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item found by id, so the 1 and 2 passed
        // below are menu item ids, not row positions.
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(item));
    }

    @Test
    public void pagesContentsAndGoToPage() throws Exception {
        ReaderActivity r = read("10002/1/1");
        await(() -> screen(r).contains(L.pos("1", "1", "1")));
        assertTrue(screen(r).contains("نهاية الصلاة"));
        clickIcon(r, Ui.fwdIcon());
        await(() -> screen(r).contains(L.pos("1", "1", "2")));
        clickIcon(r, Ui.backIcon());
        await(() -> screen(r).contains(L.pos("1", "1", "1")));
        menu(r, 1);
        await(() -> screen(r).contains(L.t("index")));
        menu(r, 2);
        AlertDialog jump = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 1 is the second entry of the dialog's first spinner; with page 3 answered, the
        // reader is expected to land at L.pos 2, 2, 3, in a different volume from the start.
        first(jump.getWindow().getDecorView(), Spinner.class).setSelection(1);
        answer("3");
        await(() -> screen(r).contains(L.pos("2", "2", "3")));
    }

    @Test
    public void bookmarkHistoryAndLastPosition() throws Exception {
        ReaderActivity r = read("10003/2/4");
        await(() -> screen(r).contains(L.pos("2", "2", "4")));
        Store s = Store.get(r);
        assertEquals(Lib.MAIN.url("10003/2/4"), s.lastRead().url);
        assertEquals(Lib.MAIN.url("10003/2/4"), s.history().get(0).url);
        // The position is looked up under "0:10003" for this page of book 10003, and holds the
        // page url itself.
        assertEquals(Lib.MAIN.url("10003/2/4"), s.bookPos("0:10003"));
        assertEquals(L.pos("2", "2", "4"), s.bookPosLabel("0:10003"));
        // The border icon marks an unsaved page; clicking it saves the page, and the filled icon
        // it leaves is what the next click finds to remove it.
        clickIcon(r, R.drawable.ic_bookmark_border);
        assertEquals(Lib.MAIN.url("10003/2/4"), s.saved("page").get(0).url);
        clickIcon(r, R.drawable.ic_bookmark);
        assertTrue(s.saved("page").isEmpty());
    }
}
