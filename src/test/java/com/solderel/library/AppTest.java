package com.solderel.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** Shared set-up for the app's tests: the stand-in server, a fresh Store, and view helpers. */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS on both sides: Conscrypt, Robolectric's default, breaks the server's TLS set-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

    @BeforeClass
    public static void server() throws Exception { stub.Server.start(); }

    @Before
    public void freshStore() throws Exception {
        Field f = Store.class.getDeclaredField("INST");
        f.setAccessible(true);
        f.set(null, null);
        L.set("ar");
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void await(BooleanSupplier done) throws InterruptedException { await(done, 10); }

    static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The views under v (v included) that pass the test, in tree order. */
    static java.util.List<View> views(View v, java.util.function.Predicate<View> test) {
        java.util.List<View> out = new java.util.ArrayList<>();
        if (test.test(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), test));
        }
        return out;
    }

    /** The first view of a type under v, or null. */
    static <T extends View> T first(View v, Class<T> type) {
        java.util.List<View> all = views(v, type::isInstance);
        return all.isEmpty() ? null : type.cast(all.get(0));
    }

    /** Every text shown under a view, one per line. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        for (View t : views(v, x -> x instanceof TextView && x.isShown())) b.append(((TextView) t).getText()).append('\n');
        return b.toString();
    }

    static String screen(Activity a) { return texts(a.getWindow().getDecorView()); }

    /** The first shown view whose text is the given text. */
    static View find(View v, String text) {
        java.util.List<View> all = views(v, x -> x instanceof TextView && x.isShown()
                && ((TextView) x).getText().toString().trim().equals(text));
        return all.isEmpty() ? null : all.get(0);
    }

    static void click(Activity a, String text) { click(a.getWindow().getDecorView(), text); }

    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view shows " + text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** Types into the newest dialog's text field and presses its positive button. */
    static void answer(String text) {
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        findEdit(d.getWindow().getDecorView()).setText(text);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static android.widget.EditText findEdit(View v) { return (android.widget.EditText) edits(v).get(0); }

    /** The text fields under a view, in order. */
    static java.util.List<View> edits(View v) { return views(v, x -> x instanceof android.widget.EditText); }

    /** Clicks the first clickable icon that shows the given drawable. */
    static void clickIcon(Activity a, int res) {
        View v = icon(a.getWindow().getDecorView(), res);
        if (v == null) throw new AssertionError("no icon " + res);
        v.performClick();
    }

    static View icon(View v, int res) {
        java.util.List<View> all = views(v, x -> x instanceof android.widget.ImageView && x.isShown() && x.hasOnClickListeners()
                && ((android.widget.ImageView) x).getDrawable() != null
                && shadowOf(((android.widget.ImageView) x).getDrawable()).getCreatedFromResId() == res);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Picks a row of the newest list dialog, once its rows are drawn. */
    static void choose(int row) throws InterruptedException {
        android.widget.ListView list = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        await(() -> list.getChildCount() > row);
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The movable home button (HomeFab) of a screen. */
    static View homeButton(Activity a) {
        java.util.ArrayList<View> out = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, L.t("tab_home"), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out.get(out.size() - 1);
    }

    /** The activity that the given one started last, created and shown. */
    static Activity next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null) throw new AssertionError("nothing started");
        return launch(classOf(i), i);
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent i) {
        try {
            return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
