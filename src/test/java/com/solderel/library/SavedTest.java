/*
 * Drives MainActivity's tabs, chosen by index through select, after writing items straight into
 * its Store a.S, then checks what the screen shows and what opening an entry starts. The first
 * test fills last-read and history before selecting tab 0. The second does the same for saved
 * items and tab 2, then clears history through its confirm dialog. The meaning-sheet tests check
 * MeaningSheet's word cleanup and the dictionary url it loads. They use pageAnswers to finish the
 * sheet's WebView load and return a JSON result to its script.
 */
package com.solderel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Home's continue and recent shelves, the Saved tab's lists, and the meaning sheet. */
public class SavedTest extends AppTest {

    @Test
    public void homeShelvesFromReadingAndHistory() throws Exception {
        MainActivity a = launch(MainActivity.class, new Intent());
        Store s = a.S;
        // pos attaches the three position parts that the continue shelf is then expected to show
        // as L.pos("1", "1", "3").
        s.setLastRead(new Store.Item("page", Lib.MAIN.url("10002/1/3"), "نهاية الصلاة", "").pos("1", "1", "3"));
        s.addHistory(new Store.Item("book", Lib.MAIN.book("10004"), "كتاب المعاد", "الشهيد الأول"));
        s.addHistory(new Store.Item("book", Lib.SUNNI.book("20004"), "رسالة في البيع", "السيوطي"));
        a.select(0);
        assertTrue(screen(a).contains(L.pos("1", "1", "3")));
        assertTrue(screen(a).contains("كتاب المعاد"));
        // Recent books are those of the library shown.
        assertTrue(!screen(a).contains("رسالة في البيع"));
        // Tapping the continue card's title should start the reader on the stored url, which
        // next(a) returns as the activity started from a.
        click(a, "نهاية الصلاة");
        Activity reader = next(a);
        assertEquals(Lib.MAIN.url("10002/1/3"), reader.getIntent().getStringExtra("url"));
    }

    @Test
    public void savedTabListsBooksBookmarksHistory() throws Exception {
        MainActivity a = launch(MainActivity.class, new Intent());
        Store s = a.S;
        // The book and the page bookmark land in separate lists of the Saved tab, which the
        // segment buttons below switch between.
        s.toggleSaved(new Store.Item("book", Lib.MAIN.book("10005"), "منتهى الصوم", "الشهيد الأول"));
        s.toggleSaved(new Store.Item("page", Lib.MAIN.url("10005/1/2"), "منتهى الصوم", "").pos("1", "1", "2"));
        s.addHistory(new Store.Item("page", Lib.MAIN.url("10007/1/1"), "جامع الإمامة", ""));
        a.select(2);
        assertTrue(screen(a).contains("منتهى الصوم"));
        click(a, L.t("seg_bookmarks"));
        assertTrue(screen(a).contains(L.pos("1", "1", "2")));
        click(a, L.t("seg_history"));
        assertTrue(screen(a).contains("جامع الإمامة"));
        // Clearing asks for confirmation first; the wait covers both the emptied store and the
        // empty-history text, either of which may update after the click returns.
        click(a, L.t("clear_history"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> s.history().isEmpty() && screen(a).contains(L.t("empty_history")));
    }

    @Test
    public void meaningSheetLooksUpTheCleanedWord() throws Exception {
        // clean and candidates together turn the vowelled word with its comma into the three forms
        // asserted: the whole word, then without the leading و, then without ال as well.
        assertEquals(Arrays.asList("والكتاب", "الكتاب", "كتاب"), MeaningSheet.candidates(MeaningSheet.clean("وَالْكِتَابُ، قال")));
        MainActivity a = launch(MainActivity.class, new Intent());
        MeaningSheet.show(a, "وَالْكِتَابُ،", null, null);
        // Both waits are needed: first the sheet's WebView must be found in the dialog, then it
        // must have been given a url to load.
        await(() -> first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class) != null);
        WebView wv = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        await(() -> shadowOf(wv).getLastLoadedUrl() != null);
        assertEquals("https://www.almaany.com/ar/dict/ar-ar/%D9%88%D8%A7%D9%84%D9%83%D8%AA%D8%A7%D8%A8/",
                shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void meaningSheetKeepsEachWordsOwnResult() throws Exception {
        MainActivity a = launch(MainActivity.class, new Intent());
        MeaningSheet.show(a, "قلم", null, null);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        WebView wv = first(sheet, WebView.class);
        // pageAnswers feeds the result for قلم, whose definition is then expected among the
        // sheet's texts, with دواة offered as a related word to tap.
        pageAnswers(wv, "{\"s\":\"ok\",\"e\":[{\"w\":\"قلم\",\"t\":\"\",\"d\":[\"أداة الكتابة\"]}],\"r\":[\"دواة\"]}");
        assertTrue(texts(sheet).contains("أداة الكتابة"));
        // The related word is still loading: there is nothing of its own to copy.
        click(sheet, "دواة");
        click(sheet, L.t("meaning_copy"));
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cb.getPrimaryClip() == null || !cb.getPrimaryClip().getItemAt(0).getText().toString().contains("أداة الكتابة"));
        // Back to the cached word; the related word's page then finishes and must not replace it.
        icon(sheet, Ui.fwdIcon() == R.drawable.ic_chevron_left ? R.drawable.ic_chevron_right : R.drawable.ic_chevron_left).performClick();
        pageAnswers(wv, "{\"s\":\"ok\",\"e\":[{\"w\":\"دواة\",\"t\":\"\",\"d\":[\"وعاء الحبر\"]}],\"r\":[]}");
        assertTrue(texts(sheet).contains("أداة الكتابة"));
        assertFalse(texts(sheet).contains("وعاء الحبر"));
    }

    /** Finishes a page load in the sheet's WebView and answers its script with the given result. */
    static void pageAnswers(WebView wv, String result) {
        // Reports the page finished, then advances the main looper 300 ms so delayed work, the
        // script evaluation among it, runs. It then answers the last evaluated script's callback
        // with the result quoted as a JSON string, as evaluateJavascript delivers a string value.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://www.almaany.com/ar/dict/ar-ar/x/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(result));
        // Runs whatever the callback posted, so the sheet's texts are current when the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
