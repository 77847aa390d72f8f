package com.solderel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Home's continue and recent shelves, the Saved tab's lists, and the meaning sheet. */
public class SavedTest extends AppTest {

    @Test
    public void homeShelvesFromReadingAndHistory() throws Exception {
        MainActivity a = launch(MainActivity.class, new Intent());
        Store s = a.S;
        s.setLastRead(new Store.Item("page", Lib.MAIN.url("10002/1/3"), "نهاية الصلاة", "").pos("1", "1", "3"));
        s.addHistory(new Store.Item("book", Lib.MAIN.book("10004"), "كتاب المعاد", "الشهيد الأول"));
        s.addHistory(new Store.Item("book", Lib.SUNNI.book("20004"), "رسالة في البيع", "السيوطي"));
        a.select(0);
        assertTrue(screen(a).contains(L.pos("1", "1", "3")));
        assertTrue(screen(a).contains("كتاب المعاد"));
        // Recent books are those of the library shown.
        assertTrue(!screen(a).contains("رسالة في البيع"));
        click(a, "نهاية الصلاة");
        Activity reader = next(a);
        assertEquals(Lib.MAIN.url("10002/1/3"), reader.getIntent().getStringExtra("url"));
    }

    @Test
    public void savedTabListsBooksBookmarksHistory() throws Exception {
        MainActivity a = launch(MainActivity.class, new Intent());
        Store s = a.S;
        s.toggleSaved(new Store.Item("book", Lib.MAIN.book("10005"), "منتهى الصوم", "الشهيد الأول"));
        s.toggleSaved(new Store.Item("page", Lib.MAIN.url("10005/1/2"), "منتهى الصوم", "").pos("1", "1", "2"));
        s.addHistory(new Store.Item("page", Lib.MAIN.url("10007/1/1"), "جامع الإمامة", ""));
        a.select(2);
        assertTrue(screen(a).contains("منتهى الصوم"));
        click(a, L.t("seg_bookmarks"));
        assertTrue(screen(a).contains(L.pos("1", "1", "2")));
        click(a, L.t("seg_history"));
        assertTrue(screen(a).contains("جامع الإمامة"));
        click(a, L.t("clear_history"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> s.history().isEmpty() && screen(a).contains(L.t("empty_history")));
    }

    @Test
    public void meaningSheetLooksUpTheCleanedWord() throws Exception {
        assertEquals(Arrays.asList("والكتاب", "الكتاب", "كتاب"), MeaningSheet.candidates(MeaningSheet.clean("وَالْكِتَابُ، قال")));
        MainActivity a = launch(MainActivity.class, new Intent());
        MeaningSheet.show(a, "وَالْكِتَابُ،", null, null);
        await(() -> first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class) != null);
        WebView wv = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        await(() -> shadowOf(wv).getLastLoadedUrl() != null);
        assertEquals("https://www.almaany.com/ar/dict/ar-ar/%D9%88%D8%A7%D9%84%D9%83%D8%AA%D8%A7%D8%A8/",
                shadowOf(wv).getLastLoadedUrl());
    }
}
