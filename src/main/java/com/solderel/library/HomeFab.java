package com.solderel.library;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The movable Home floating button, added on top of the given host layout.
 *
 * <p>Touch contract: once a gesture on the button travels past the touch slop, the button's
 * own press is cancelled and the gesture drags the button instead; on release it snaps to the
 * nearer side. The position is saved as a side plus a vertical fraction and re-applied
 * whenever the host is resized. See {@link #onTouch} for the hide/show rules.
 */
final class HomeFab {
    private final BaseActivity activity;
    private final FrameLayout host;
    final ImageView v;
    private final int size;
    private final int margin;
    private boolean hidden;

    HomeFab(BaseActivity a, FrameLayout host) {
        this.activity = a;
        this.host = host;
        size = Ui.dp(a, 52f);
        margin = Ui.dp(a, 14f);
        v = new ImageView(a);
        v.setImageResource(R.drawable.ic_home);
        v.setColorFilter(0xFFE6AE3A, PorterDuff.Mode.SRC_IN);
        int p = Ui.dp(a, 13f);
        v.setPadding(p, p, p, p);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0D4372, 0xFF061F36});
        bg.setShape(GradientDrawable.OVAL);
        bg.setStroke(Ui.dp(a, 2f), 0xFFD69A1A);
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55E6AE3A), bg, null));
        v.setElevation(Ui.dp(a, 8f));
        v.setClickable(true);
        v.setContentDescription(L.t("tab_home"));
        v.setOnClickListener(view -> a.goHome());
        v.setOnLongClickListener(null);
        v.setLongClickable(false);
        host.addView(v, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT));
        // Stays invisible until place() has positioned it, so it never flashes at the top-left
        // corner.
        v.setVisibility(View.INVISIBLE);

        // Drag→snap. The vertical position is clamped to the usable Y range and persisted
        // as a fraction of it.
        int slop = ViewConfiguration.get(a).getScaledTouchSlop();
        // Raw touch X/Y, then the button's X/Y at touch-down; arrays because the lambda can only
        // capture effectively final locals.
        float[] start = new float[4];
        boolean[] dragging = {false};
        v.setOnTouchListener((view, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    start[0] = e.getRawX();
                    start[1] = e.getRawY();
                    start[2] = v.getX();
                    start[3] = v.getY();
                    dragging[0] = false;
                    // Stops a running snap or show animation so it cannot fight the new gesture.
                    v.animate().cancel();
                    // Return false: the button still gets its click; only an actual
                    // drag gesture (see MOVE below) is taken over.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getRawX() - start[0];
                    float dy = e.getRawY() - start[1];
                    if (!dragging[0] && Math.hypot(dx, dy) > slop) {
                        dragging[0] = true;
                        // Cancel the button's own press so the drag does not end in a click.
                        MotionEvent cancel = MotionEvent.obtain(e);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        v.onTouchEvent(cancel);
                        cancel.recycle();
                        v.setPressed(false);
                        v.animate().scaleX(1.12f).scaleY(1.12f).setDuration(120).start();
                    }
                    if (dragging[0]) {
                        v.setX(clamp(start[2] + dx, 0f, host.getWidth() - size));
                        v.setY(clamp(start[3] + dy, minY(), maxY()));
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging[0]) {
                        dragging[0] = false;
                        // Snaps to the side whose half holds the button's centre.
                        boolean left = v.getX() + size / 2f < host.getWidth() / 2f;
                        // At least 1, so an empty or inverted band never divides by zero; the
                        // saved fraction then stays near 0.
                        float range = Math.max(1f, maxY() - minY());
                        // Stored as a fraction of the band rather than in pixels, so place() can
                        // map it onto a different height after rotation.
                        activity.S.setFabPos(left, (v.getY() - minY()) / range);
                        v.animate().x(left ? margin : host.getWidth() - size - margin)
                                .scaleX(1f).scaleY(1f)
                                .setInterpolator(new OvershootInterpolator(1.2f))
                                .setDuration(260).start();
                        Haptic.tap(activity);
                        return true;
                    }
                    // A press without a drag may have stopped a show or snap animation midway
                    // (see ACTION_DOWN): bring the button back to its place and full size.
                    if (!hidden) {
                        place();
                        v.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(120).start();
                    }
                    return false;
                default:
                    return false;
            }
        });

        host.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or2, ob) -> {
            // Only a size change re-places the button; running this on every layout pass would
            // snap it back to the saved spot in the middle of a drag.
            if (r - l != or2 - ol || b - t != ob - ot) place();
        });
        // Posted so the host has been measured; before that its width is 0 and place() does
        // nothing.
        host.post(this::place);
    }

    /** Top of the usable Y band: just below the toolbar. */
    private float minY() {
        return activity.toolbar.getBottom() + margin;
    }

    private float maxY() {
        return host.getHeight() - size - Ui.dp(activity, activity.fabBottomInsetDp());
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /** Apply the saved side + vertical fraction, clamped to the current host size. Runs on
     *  first layout and again on every host resize/rotation. */
    void place() {
        if (host.getWidth() == 0) return;
        boolean left = activity.S.fabLeft(L.rtl());
        float frac = activity.S.fabY();
        v.setX(left ? margin : host.getWidth() - size - margin);
        // A band of negative height (host shorter than toolbar plus insets) counts as zero,
        // pinning the button to minY. With minY 200, maxY 1000 and a fraction of 0.25, Y comes out
        // at 400.
        v.setY(minY() + clamp(frac, 0f, 1f) * Math.max(0, maxY() - minY()));
        // A resize must not bring back a button the user scrolled away.
        if (!hidden) v.setVisibility(View.VISIBLE);
    }

    /** Fade and scale the button back in. */
    void show() {
        if (!hidden) return;
        hidden = false;
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setInterpolator(new OvershootInterpolator(1.4f)).setDuration(220).start();
    }

    void hide() {
        if (hidden) return;
        hidden = true;
        v.animate().alpha(0f).scaleX(0.4f).scaleY(0.4f)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(160).withEndAction(() -> {
                    // show() may have run before this fade ended; without the check a button shown
                    // again would vanish.
                    if (hidden) v.setVisibility(View.GONE);
                }).start();
    }

    /** Accumulate vertical movement and hide (moving up) or show (moving down) past a 28dp
     *  dead-zone. A gesture that starts on the visible button is ignored here. */
    void onTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getRawY();
                acc = 0;
                int[] l = new int[2];
                v.getLocationOnScreen(l);
                // A drag that starts on the visible button moves the button and must not also hide
                // it.
                ownGesture = v.getVisibility() == View.VISIBLE
                        && e.getRawX() >= l[0] && e.getRawX() <= l[0] + size
                        && e.getRawY() >= l[1] && e.getRawY() <= l[1] + size;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ownGesture) break;
                float dy = e.getRawY() - lastY;
                lastY = e.getRawY();
                // After a change of direction the full dead-zone must be travelled again before
                // hide or show fires.
                if ((dy < 0 && acc > 0) || (dy > 0 && acc < 0)) acc = 0;   // reversal
                acc += dy;
                int gate = Ui.dp(activity, 28f);
                if (acc < -gate) { hide(); }
                else if (acc > gate) { show(); }
                break;
        }
    }

    private float acc, lastY;
    private boolean ownGesture;
}
