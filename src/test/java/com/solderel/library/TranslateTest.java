/*
 * Runs translation two ways: through AiSheet's dialog, whose text is read back once the engine
 * label appears, and through UrduTranslator.translate with a listener that stores its outcome.
 * Expected outputs are exact word-for-word strings from the served responses. The Gemini key in
 * Store decides the engine: with none, Google is used; a listed key uses Gemini; an unlisted one
 * falls back to Google with a gemini_key_bad toast.
 */
package com.solderel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Translation of a page's paragraphs: Google's fallback with no key, Gemini with a listed key. */
public class TranslateTest extends AppTest {

    static String sheet(Activity a, String arabic, String target) throws Exception {
        AiSheet.show(a, AiSheet.TRANSLATE, arabic, target);
        // The marker " · G" is awaited for both engines used here, so the wait ends when a result
        // is shown, and the dialog's text is then read again in full.
        await(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(" · G"));
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void googleFallbackToUrduAndEnglishWithNoKey() throws Exception {
        MainActivity a = launch(MainActivity.class, new Intent());
        String ur = sheet(a, "قال: الماء طاهر.\nوالصبر مفتاح الفرج.", "ur");
        assertTrue(ur, ur.contains("کہا: پانی پاک."));
        assertTrue(ur, ur.contains("اور صبر کنجی کشادگی."));
        assertTrue(ur.contains("Google"));
        String en = sheet(a, "والعدل أساس الملك.", "en");
        assertTrue(en, en.contains("and justice foundation kingdom."));
    }

    @Test
    public void geminiWithAListedKeyAndGoogleWhenTheKeyIsBad() throws Exception {
        MainActivity a = launch(MainActivity.class, new Intent());
        a.S.setGeminiKey("AIzaStandInKey0001");
        AtomicReference<String[]> got = new AtomicReference<>();
        UrduTranslator.translate(a, "العلم نور.\n\nوالتوحيد أول الواجبات.", true, "ur", listener(got));
        await(() -> got.get() != null);
        // The listener stores the int engine as text, so it is compared with GEMINI turned into a
        // string.
        assertEquals("" + UrduTranslator.GEMINI, got.get()[1]);
        assertTrue(got.get()[0], got.get()[0].contains("علم نور.\n\nاور توحید پہلا واجبات."));

        a.S.setGeminiKey("AIzaNotListed");
        String en = sheet(a, "الصوم في شهر رمضان.", "en");
        assertTrue(en, en.contains("fasting in month Ramadan."));
        assertEquals(L.t("gemini_key_bad"), ShadowToast.getTextOfLatestToast());
    }

    static UrduTranslator.Listener listener(AtomicReference<String[]> got) {
        return new UrduTranslator.Listener() {
            public void progress(String text, int engine) {}
            public void done(String text, int engine, String warn) { got.set(new String[]{text, "" + engine, warn}); }
            // A failure stores the message with engine 0 and no warning, so it too ends the wait,
            // and the engine check then fails.
            public void fail(String message) { got.set(new String[]{message, "0", null}); }
        };
    }
}
