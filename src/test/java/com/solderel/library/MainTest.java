/*
 * Covers the start screen: bar navigation across all four tabs and the home button, library links
 * arriving as new intents, switching language with the shown tab kept, and the completeness of
 * every language's strings and category labels.
 */
package com.solderel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The start, its four tabs, the home button, library links and the interface language. */
public class MainTest extends AppTest {

    @Test
    public void fourTabsFromTheBottomBarAndHomeButton() throws Exception {
        MainActivity a = launch(MainActivity.class, new Intent());
        await(() -> screen(a).contains("120"));
        click(a, L.t("tab_search"));
        // The search tab shows either recent searches or tips, depending on what the Store holds.
        assertTrue(screen(a).contains(L.t("recent_searches")) || screen(a).contains(L.t("tips")));
        click(a, L.t("tab_saved"));
        assertTrue(screen(a).contains(L.t("saved_sub")));
        click(a, L.t("tab_settings"));
        assertTrue(screen(a).contains(L.t("lang_title")));
        // The movable home button shows Home instead of leaving the start.
        homeButton(a).performClick();
        assertTrue(screen(a).contains(L.t("sections")));
        // The home button switched tabs and did not close the start.
        assertTrue(!a.isFinishing());
    }

    @Test
    public void libraryAddressLandsOnHomeWithThatLibrary() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity a = c.get();
        // Starting from Settings shows that the link moves the start to Home.
        a.select(3);
        Intent link = Router.intentFor(a, Lib.SUNNI.base, null);
        c.newIntent(link);
        // The link switched the chosen library to index 1.
        assertEquals(1, a.S.lib());
        await(() -> screen(a).contains(L.t("sections")));
        // The counters of the Sunni library's stand-in: 120 books in 240 volumes.
        await(() -> screen(a).contains("240"));
    }

    @Test
    public void languageSwitchRelabelsHome() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        // Settings is shown before the switch, so the recreated activity must restore it.
        c.get().select(3);
        c.get().setLanguage("en");
        MainActivity a = (MainActivity) c.recreate().get();
        assertEquals("en", a.S.lang());
        // The shown tab survives the recreation.
        assertTrue(screen(a).contains("App language"));
        a.select(0);
        await(() -> screen(a).contains("Sections"));
        assertTrue(screen(a).contains("Jurisprudence"));
        c.get().setLanguage("fa");
        MainActivity fa = (MainActivity) c.recreate().get();
        await(() -> screen(fa).contains(Fa.S.get("sections")));
        assertTrue(screen(fa).contains("اصول فقه"));
    }

    @Test
    public void everyKeyHasTextInEveryLanguage() {
        for (String code : L.CODES) {
            L.set(code);
            // L.t returning the key itself marks a missing text; every key of the Persian table is
            // checked in every language.
            for (String key : Fa.S.keySet()) assertNotEquals(code + " " + key, key, L.t(key));
        }
    }

    @Test
    public void categoriesWithAlefAndAlefMaddaKeepTheirOwnLabels() {
        // The two category names differ only in their first letter's mark and must keep distinct
        // labels in each language.
        L.set("en");
        assertEquals("Literature", L.cat("الأدب"));
        assertEquals("Manners and letters", L.cat("الآدب"));
        L.set("ur");
        assertEquals("ادب", L.cat("الأدب"));
        assertEquals("آداب و ادب", L.cat("الآدب"));
        L.set("fa");
        assertEquals("ادبیات", L.cat("الأدب"));
        assertEquals("آداب و ادبیات", L.cat("الآدب"));
    }
}
