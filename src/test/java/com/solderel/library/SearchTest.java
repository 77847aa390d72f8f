/*
 * Exercises the search box on MainActivity, paging in ResultsActivity and the form in
 * AdvancedSearchActivity, checking what the lists and screen show. Result lists are counted
 * through their adapters. One header and one footer wrap the rows, so ten results make twelve
 * entries and twenty make twenty-two. scrollToEnd is how further pages are asked for: the tests
 * scroll, then wait for the count to grow.
 */
package com.solderel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;

/** Search with suggestions, result pages and advanced search. */
public class SearchTest extends AppTest {

    /** Scrolls the list down to its end, as a finger would. */
    static void scrollToEnd(ListView list) {
        // Thirty scrolls of half the list's height each are meant to reach the end of a loaded
        // page; a list of zero height gives a step of 0 and would not move.
        for (int i = 0; i < 30; i++) list.scrollListBy(list.getHeight() / 2);
    }

    @Test
    public void suggestionsWhileTypingThenResults() throws Exception {
        MainActivity a = launch(MainActivity.class, new Intent());
        a.openSearch();
        EditText input = findEdit(a.getWindow().getDecorView());
        input.setText("الصلا");
        await(() -> screen(a).contains("نهاية الصلاة"));
        assertTrue(screen(a).contains(L.t("sug_book")));
        // onEditorAction(0) submits the typed text as the keyboard's action would, which should
        // start ResultsActivity from a.
        input.onEditorAction(0);
        Activity results = next(a);
        assertTrue(results instanceof ResultsActivity);
        await(() -> screen(results).contains("وُجدت"));
    }

    @Test
    public void secondResultPageLoadsOnScroll() throws Exception {
        ResultsActivity r = launch(ResultsActivity.class, new Intent().putExtra("url", Lib.MAIN.search("الماء")));
        await(() -> first(r.getWindow().getDecorView(), ListView.class) != null);
        ListView list = first(r.getWindow().getDecorView(), ListView.class);
        // Header and footer around the first ten results.
        assertEquals(12, list.getAdapter().getCount());
        scrollToEnd(list);
        // 22 is ten more rows, one further page, inside the same header and footer.
        await(() -> list.getAdapter().getCount() == 22);
    }

    @Test
    public void advancedSearchPostsAndPagesByGet() throws Exception {
        // lib 1 picks the Sunni library, whose groups fill the spinner awaited next.
        AdvancedSearchActivity adv = launch(AdvancedSearchActivity.class, new Intent().putExtra("lib", 1));
        // The Sunni library's thirteen groups under "all groups".
        await(() -> first(adv.getWindow().getDecorView(), Spinner.class).getCount() == 14);
        findEdit(adv.getWindow().getDecorView()).setText("الصبر");
        click(adv, L.t("search"));
        ResultsActivity r = (ResultsActivity) next(adv);
        await(() -> screen(r).contains("وُجدت"));
        // Pulls the number after وُجدت out of the whole screen text; (?s) lets .* cross line
        // breaks, and with no match the text comes back unchanged and parseInt throws.
        String count = screen(r).replaceAll("(?s).*وُجدت (\\d+).*", "$1");
        assertTrue(Integer.parseInt(count) > 10);
        ListView list = first(r.getWindow().getDecorView(), ListView.class);
        scrollToEnd(list);
        // More than 12 entries means at least one row came from a page after the first.
        await(() -> list.getAdapter().getCount() > 12);
        assertTrue(screen(r).contains("الصبر"));
    }
}
