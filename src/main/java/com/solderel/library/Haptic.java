/*
 * Gives a short vibration for clean taps on clickable views. attach() wraps a window's callback so
 * each touch event passes through onTouch() before the normal dispatch. On a down, hit() finds the
 * target view, which is kept in static state shared by all wrapped windows. Moving past the touch
 * slop, a cancel or a second pointer clears the target; an up within the long-press timeout on an
 * enabled, shown target calls tap(). tap() checks the stored preference, drops repeats within 60
 * ms and chooses a vibration API by SDK level.
 */
package com.solderel.library;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;

/**
 * Getaran haptic untuk ketukan pada view yang dapat diklik.
 *
 * 1. ACTION_DOWN / ACTION_UP dicegat melalui {@code Window.Callback} di
 *    dispatchTouchEvent, sebelum event diteruskan ke callback asli.
 * 2. Getaran DITUNDA sampai ketukan terbukti berupa ketuk-bersih: lepas terjadi
 *    dalam LongPress-timeout, gerakan tidak melebihi touch slop, dan target
 *    aktif+tampil. {@link #tap} menelan getaran kedua di bawah 60ms.
 */
final class Haptic {

    /**
     * Static, so all wrapped windows share one gesture state.
     */
    private static float downX, downY;
    /**
     * Uptime of the last vibration, used for the 60 ms de-duplication.
     */
    private static long lastTap;
    private static long downTime;
    /**
     * The view under the current gesture; null means this gesture should not vibrate.
     */
    private static View target;

    private Haptic() {
    }

    static void tap(Context ctx) {
        try {
            // Returns quietly when there is no context or the haptics preference is off.
            if (ctx == null || !Store.get(ctx).haptics()) return;
            long now = SystemClock.uptimeMillis();
            // With lastTap at 1000, a call at 1040 is dropped and lastTap stays at 1000; a call at
            // 1061 vibrates. Uptime is not affected by wall-clock changes.
            if (now - lastTap < 60) return;   // dedup: sumber ganda satu ketukan
            lastTap = now;
            Context app = ctx.getApplicationContext();
            Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= 29) {
                // Efek bawaan KLIK.
                v.vibrate(VibrationEffect.createPredefined(
                        VibrationEffect.EFFECT_CLICK));
            } else if (Build.VERSION.SDK_INT >= 26) {
                // A 14 ms one-shot on API 26 to 28, and the deprecated duration call on older
                // levels.
                v.vibrate(VibrationEffect.createOneShot(14, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //noinspection deprecation
                v.vibrate(14);
            }
        } catch (Exception ignored) {
        }
    }

    /** Dipanggil dari interceptor window: kenali ketuk-bersih sebelum dispatch. */
    static void onTouch(View decor, MotionEvent ev) {
        if (decor == null || ev == null) return;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Raw coordinates are screen-relative, matching the getLocationOnScreen bounds in
                // hit().
                downX = ev.getRawX();
                downY = ev.getRawY();
                downTime = ev.getEventTime();
                // Out-parameter required by hit(); its value is not used here.
                int[] state = {0};
                target = hit(decor, (int) downX, (int) downY, false, state);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (target == null) break;
                // Moving past the density-scaled slop on either axis drops the target.
                int slop = android.view.ViewConfiguration.get(decor.getContext())
                        .getScaledTouchSlop();
                if (Math.abs(ev.getRawX() - downX) > slop
                        || Math.abs(ev.getRawY() - downY) > slop)
                    target = null;   // gerakan = gulir/geser, bukan ketuk
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A press held past the long-press timeout, or a target that became disabled or
                // hidden, gets no vibration.
                if (target != null
                        && ev.getEventTime() - downTime < android.view.ViewConfiguration
                        .getLongPressTimeout()
                        && target.isEnabled() && target.isShown())
                    tap(decor.getContext());
                // Cleared after every up, so each gesture starts fresh.
                target = null;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            // A second finger means a multi-touch gesture, not a tap.
            case MotionEvent.ACTION_POINTER_DOWN:
                target = null;
                break;
        }
    }

    /** Target klik pada sebuah titik. [height]: 1 = titik di dalam view,
     * 2 = miss keras (jangan ikut induk). */
    private static View hit(View v, int x, int y, boolean parentClick, int[] height) {
        // Views that are not visible or are almost fully transparent (alpha ≤ 0.01) are skipped
        // together with their children.
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() <= 0.01f) return null;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        // The right and bottom edges are exclusive.
        if (x < loc[0] || y < loc[1]
                || x >= loc[0] + v.getWidth() || y >= loc[1] + v.getHeight()) return null;
        height[0] = 1;
        // WebView, kotak masuk teks & teks yang dapat dipilih: miss keras
        if (v instanceof android.webkit.WebView
                || v instanceof android.widget.EditText
                || (v instanceof android.widget.TextView
                && ((android.widget.TextView) v).isTextSelectable())) {
            // A hard miss makes each ancestor return null and set 2 itself, so no outer view
            // vibrates.
            height[0] = 2;
            return null;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children of an AdapterView with an item-click listener count as clickable through
            // parentClick.
            boolean childClick = v instanceof AdapterView
                    && ((AdapterView<?>) v).getOnItemClickListener() != null;
            // The last child is checked first because it is drawn on top.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                int[] ch = {0};
                View t = hit(g.getChildAt(i), x, y, childClick, ch);
                if (t != null) return t;
                if (ch[0] == 2) { height[0] = 2; return null; }
            }
        }
        // Adapter container tak bergetar pada viewnya sendiri (item di dalam)
        if (v instanceof AdapterView) return null;
        // A non-clickable view returns null with 1 left in height, so the parent may still
        // qualify.
        if (!v.isClickable() && !parentClick) return null;
        if (!v.isEnabled()) {
            height[0] = 2;
            return null;   // nonaktif = miss keras
        }
        return v;
    }

    /** Bungkus Window.Callback aktivitas (sekali per window, idempoten). */
    static void attach(Window window) {
        if (window == null) return;
        Window.Callback old = window.getCallback();
        // No-op if the window is null, has no callback, or is already wrapped, so repeated calls
        // do not stack wrappers.
        if (old == null || old instanceof CallbackWrapper) return;
        window.setCallback(new CallbackWrapper(old, window));
    }

    private static final class CallbackWrapper implements Window.Callback {
        final Window.Callback callback;
        final Window window;

        CallbackWrapper(Window.Callback callback, Window window) {
            this.callback = callback;
            this.window = window;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // peekDecorView does not create the decor, and onTouch ignores null. The event is then
            // forwarded unchanged, so touch handling never depends on the vibration.
            onTouch(window.peekDecorView(), ev);
            return callback.dispatchTouchEvent(ev);
        }

        // semua metode lain diteruskan apa adanya ke callback asli
        @Override public boolean dispatchKeyEvent(KeyEvent ev) { return callback.dispatchKeyEvent(ev); }
        @Override public boolean dispatchKeyShortcutEvent(KeyEvent ev) { return callback.dispatchKeyShortcutEvent(ev); }
        @Override public boolean dispatchTrackballEvent(MotionEvent ev) { return callback.dispatchTrackballEvent(ev); }
        @Override public boolean dispatchGenericMotionEvent(MotionEvent ev) { return callback.dispatchGenericMotionEvent(ev); }
        @Override public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent ev) { return callback.dispatchPopulateAccessibilityEvent(ev); }
        @Override public View onCreatePanelView(int id) { return callback.onCreatePanelView(id); }
        @Override public boolean onCreatePanelMenu(int id, Menu menu) { return callback.onCreatePanelMenu(id, menu); }
        @Override public boolean onPreparePanel(int id, View v, Menu menu) { return callback.onPreparePanel(id, v, menu); }
        @Override public boolean onMenuOpened(int id, Menu menu) { return callback.onMenuOpened(id, menu); }
        @Override public boolean onMenuItemSelected(int id, MenuItem item) { return callback.onMenuItemSelected(id, item); }
        @Override public void onWindowAttributesChanged(WindowManager.LayoutParams a) { callback.onWindowAttributesChanged(a); }
        @Override public void onContentChanged() { callback.onContentChanged(); }
        @Override public void onWindowFocusChanged(boolean hasFocus) { callback.onWindowFocusChanged(hasFocus); }
        @Override public void onAttachedToWindow() { callback.onAttachedToWindow(); }
        @Override public void onDetachedFromWindow() { callback.onDetachedFromWindow(); }
        @Override public void onPanelClosed(int id, Menu menu) { callback.onPanelClosed(id, menu); }
        @Override public boolean onSearchRequested() { return callback.onSearchRequested(); }
        @Override public boolean onSearchRequested(SearchEvent ev) { return callback.onSearchRequested(ev); }
        @Override public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback c) { return callback.onWindowStartingActionMode(c); }
        @Override public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback c, int type) { return callback.onWindowStartingActionMode(c, type); }
        @Override public void onActionModeStarted(android.view.ActionMode mode) { callback.onActionModeStarted(mode); }
        @Override public void onActionModeFinished(android.view.ActionMode mode) { callback.onActionModeFinished(mode); }
    }
}
