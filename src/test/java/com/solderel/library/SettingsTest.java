/*
 * Opens settings as tab 3 of MainActivity through the settings helper, drives its rows with the
 * dialog helpers click, choose and answer, then reads results back from a.S and from the static
 * Catalog and Palette queries. The catalog test expects fixed book counts, in total and in two
 * listings, after crawling both libraries, so those numbers follow the served data.
 */
package com.solderel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings: catalog update from the sites, theme, reader defaults, Gemini key. */
public class SettingsTest extends AppTest {

    static MainActivity settings() {
        MainActivity a = launch(MainActivity.class, new Intent());
        a.select(3);
        return a;
    }

    @Test
    public void catalogUpdateCrawlsBothLibraries() throws Exception {
        MainActivity a = settings();
        // The start's weekly refresh may be running; the button waits for it.
        await(() -> !Catalog.syncing(), 60);
        click(a, L.t("catalog_t"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> L.t("catalog_updated").equals(ShadowToast.getTextOfLatestToast()), 60);
        assertEquals(240, Catalog.bookCount());
        assertEquals(8, Catalog.listing(Lib.MAIN, Lib.MAIN.url("أصول_الفقه")).books.size());
        assertEquals(15, Catalog.listing(Lib.SUNNI, Lib.SUNNI.url("النووي")).books.size());
    }

    @Test
    public void fontSizeGeminiKeyAndThemeRows() throws Exception {
        MainActivity a = settings();
        click(a, L.t("font_size"));
        choose(5);
        // Choice index 5 in the font size list is expected to give size 24.
        assertEquals(24, a.S.fontSize());
        click(a, L.t("gemini_key"));
        answer(" AIza Key ");
        // Spaces are removed before storing, so " AIza Key " becomes "AIzaKey", and the row shows
        // four dots then only the last four characters.
        assertEquals("AIzaKey", a.S.geminiKey());
        assertTrue(screen(a).contains("••••aKey"));
        click(a, L.t("app_theme"));
        choose(1);
        assertEquals(1, a.S.theme());
        assertTrue(!Palette.isDark(a));
    }
}
