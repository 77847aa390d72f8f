package com.solderel.library;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Tepi-ke-tepi pada Android 15+ (SDK 35+).
 *
 * Warna bilah digambar oleh sebuah latar di belakang konten
 * (android.R.id.content): bagian atas setinggi inset atas memakai warna
 * bilah atas, sisanya warna bilah bawah. Padding konten mengikuti insets
 * bilah sistem, potongan layar, dan IME (bawah = yang terbesar).
 */
final class Edge {

    private Edge() {
    }

    static boolean on() {
        return Build.VERSION.SDK_INT >= 35;
    }

    /** Pasang latar di belakang konten + listener insets. */
    static void apply(Activity a, int top, int bottom, boolean darkBars) {
        // Below SDK 35 nothing is installed, and colors() is a no-op too.
        if (!on()) return;
        View content = a.findViewById(android.R.id.content);
        if (content == null) return;
        // top stays 0 until the first insets arrive, so initially the whole background is the
        // bottom color.
        Bars drawable = new Bars(top, bottom);
        content.setBackground(drawable);
        content.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets sys = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsets.Type.ime());
            // The keyboard overlaps the navigation bar, so the larger inset is used and content
            // clears whichever is taller.
            int bottomPad = Math.max(sys.bottom, ime.bottom);
            v.setPadding(sys.left, sys.top, sys.right, bottomPad);
            drawable.top = sys.top;
            drawable.invalidateSelf();
            // The insets are consumed so child views do not pad for the same bars again.
            return WindowInsets.CONSUMED;
        });
        appearance(a, darkBars);
        // This forces an insets pass right away, so padding and the top band are set without
        // waiting.
        content.requestApplyInsets();
    }

    /** Ganti warna (tema/malam) tanpa memasang ulang listener. */
    static void colors(Activity a, int top, int bottom, boolean darkBars) {
        if (!on()) return;
        View content = a.findViewById(android.R.id.content);
        // Colors change only if apply() installed Bars; otherwise just the icon appearance is
        // updated.
        if (content != null && content.getBackground() instanceof Bars) {
            Bars b = (Bars) content.getBackground();
            b.topColor = top;
            b.bottomColor = bottom;
            b.invalidateSelf();
        }
        appearance(a, darkBars);
    }

    /** Warna ikon bilah sistem (independen dari transparansi). */
    static void appearance(Activity a, boolean darkBars) {
        if (Build.VERSION.SDK_INT < 30) return;
        WindowInsetsController c = a.getWindow().getInsetsController();
        if (c == null) return;
        // Only the navigation bar can get light icons. The status-bar light flag is in the mask,
        // so it is always cleared.
        int aps = darkBars ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0;
        c.setSystemBarsAppearance(aps,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    /** Latar: bagian atas = warna bilah atas (setinggi inset atas),
     * bagian bawah = warna bilah bawah. */
    static final class Bars extends Drawable {
        int top;
        int topColor, bottomColor;
        private final Paint p = new Paint();

        Bars(int top, int bottom) {
            this.topColor = top;
            this.bottomColor = bottom;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect r = getBounds();
            p.setColor(bottomColor);
            canvas.drawRect(r, p);
            if (top > 0) {
                p.setColor(topColor);
                canvas.drawRect(r.left, r.top, r.right, r.top + top, p);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // OPAQUE holds because draw() fills all bounds with bottomColor. Alpha and color
            // filters are ignored.
            return PixelFormat.OPAQUE;
        }
    }
}
