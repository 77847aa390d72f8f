/*
 * Walks the browsing screens from start to reader, checking counts and filtering, an empty author
 * listing under sorting, and search restricted to one category.
 */
package com.solderel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/** Browsing: categories, all books, authors, an author's books, filter and in-group search. */
public class ListTest extends AppTest {

    /**
     * Every listing in these tests is opened from an address extra alone.
     */
    static Intent open(String url) { return new Intent().putExtra("url", url); }

    @Test
    public void categoryFromHomeThenBookThenReading() throws Exception {
        MainActivity home = launch(MainActivity.class, new Intent());
        // Waits for the home counters to load before tapping a category.
        await(() -> screen(home).contains("120"));
        click(home, "أصول الفقه");
        Activity list = next(home);
        assertTrue(list instanceof ListActivity);
        await(() -> screen(list).contains("نهاية الصلاة"));
        assertTrue(screen(list).contains("8 كتاب"));
        click(list, "نهاية الصلاة");
        Activity book = next(list);
        assertTrue(book instanceof BookActivity);
        await(() -> screen(book).contains("ناشر: دار النشر"));
        assertTrue(screen(book).contains("العلامة الحلي"));
        // The book page shows a chip for volume 2 of the opened book.
        assertTrue(screen(book).contains(L.f("vol_short", "2")));
        click(book, L.t("start_reading"));
        Activity reader = next(book);
        assertTrue(reader instanceof ReaderActivity);
        // Starting to read opens page 1 of volume 1 of book 10002.
        assertEquals(Lib.MAIN.url("10002/1/1"), reader.getIntent().getStringExtra("url"));
    }

    @Test
    public void allBooksFilterAndCount() throws Exception {
        ListActivity list = launch(ListActivity.class, open(Lib.MAIN.all()));
        await(() -> screen(list).contains("120 كتاب"));
        // The filter is typed with a variant spelling and still matches; the count line then shows
        // the filtered number together with the total of 120.
        findEdit(list.getWindow().getDecorView()).setText("الصلاه");
        await(() -> !screen(list).contains("تهذيب الحج"));
        assertTrue(screen(list).contains("8 من 120 كتاب"));
        assertTrue(screen(list).contains("نهاية الصلاة"));
    }

    @Test
    public void authorsThenAnAuthorsBooks() throws Exception {
        ListActivity authors = launch(ListActivity.class, open(Lib.SUNNI.authors()));
        await(() -> screen(authors).contains("النووي"));
        click(authors, "النووي");
        Activity books = next(authors);
        await(() -> screen(books).contains("15 كتاب"));
    }

    @Test
    public void sortingAnEmptyListingKeepsItsEmptyState() throws Exception {
        // An author whose page lists no books.
        ListActivity list = launch(ListActivity.class, open(Lib.SUNNI.url("ابن_الجوزي")));
        await(() -> screen(list).contains(L.t("list_empty_t")));
        // The tune icon opens the sort choices, and picking the second must not replace the empty
        // state.
        clickIcon(list, R.drawable.ic_tune);
        choose(1);
        assertTrue(screen(list).contains(L.t("list_empty_t")));
    }

    @Test
    public void searchInsideACategory() throws Exception {
        ListActivity list = launch(ListActivity.class, open(Lib.MAIN.url("الفقه")));
        await(() -> screen(list).contains("كتاب"));
        clickIcon(list, R.drawable.ic_search);
        answer("الماء");
        Activity results = next(list);
        // The results address carries the category's group key as a query parameter.
        assertTrue(results.getIntent().getStringExtra("url").contains("groupKey=R0tFWTE%3D"));
        // Waits for the in-group label and for the loading text to be gone, so the hits checked
        // next are final.
        await(() -> screen(results).contains(L.t("in_group")) && !screen(results).contains(L.t("loading")));
        // Only books of the category: the first hits come from its first book, none from the next category.
        assertTrue(screen(results).contains("تهذيب الحج"));
        assertFalse(screen(results).contains("نهاية الصلاة"));
    }
}
