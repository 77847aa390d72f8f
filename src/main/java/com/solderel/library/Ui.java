/*
 * Builds Android widgets, drawables and dialogs in code, so screens can assemble their views
 * without layout XML. Sizes are given in dp and turned into pixels by dp(), and colours come from
 * a Palette passed in by the caller. Typefaces are loaded from bundled assets and, for Naskh and
 * Amiri, kept in static fields shared across contexts. The text-style helpers (section, chip,
 * badge, button) start from text(), so they share its typeface, direction and line spacing, then
 * add their own padding and background. prompt() ties input(), dialog() and showKeyboard()
 * together into one text-entry flow.
 */
package com.solderel.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Widget factories and small UI utilities shared by the library screens.
 */
final class Ui {

    /**
     * Short aliases for the layout-param size constants, so they can be passed as raw widths and
     * heights to lp(), lpm() and the layout builders.
     */
    static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    static final int MP = ViewGroup.LayoutParams.MATCH_PARENT;

    private Ui() {}

    /**
     * Converts dp to pixels using the display density, and the int cast truncates: at density 2.0,
     * dp(c, 10) gives 20, but at density 1.0, dp(c, 0.7f) gives 0. That is why the 0.7dp strokes
     * below are wrapped in Math.max(1, ...).
     */
    static int dp(Context c, float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics());
    }

    /**
     * Lazily filled caches. Once set, even to a fallback after a failed load, they are returned
     * without touching the assets again.
     */
    private static Typeface naskh;
    private static Typeface amiri;

    /** The bundled Naskh face as a raw typeface (for mixing into spannables). */
    static Typeface arabicFace(Context c) {
        try {
            // Unlike naskh(), this creates a new Typeface from the asset on every call. It also
            // ignores the L.en() check, so it returns the Naskh file whatever that check returns.
            return Typeface.createFromAsset(c.getAssets(), "fonts/naskh.ttf");
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }

    /** The Amiri face, cached; falls back to the system serif face. */
    static Typeface amiri(Context c) {
        if (amiri == null) {
            try {
                amiri = Typeface.createFromAsset(c.getAssets(), "fonts/amiri.ttf");
            } catch (Exception e) {
                amiri = Typeface.SERIF;
            }
        }
        return amiri;
    }

    /** The bundled Naskh face for general UI text; system default for English. */
    static Typeface naskh(Context c) {
        // When L.en() is true, the system default is returned and the Naskh cache is neither read
        // nor filled.
        if (L.en()) return Typeface.DEFAULT;
        if (naskh == null) {
            try {
                naskh = Typeface.createFromAsset(c.getAssets(), "fonts/naskh.ttf");
            } catch (Exception e) {
                naskh = Typeface.DEFAULT;
            }
        }
        return naskh;
    }

    // ------------------------------------------------------------------
    // Drawable helpers
    // ------------------------------------------------------------------

    static GradientDrawable round(int fill, float radiusPx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radiusPx);
        return g;
    }

    static GradientDrawable round(int fill, float radiusPx, int stroke, int strokeWidthPx) {
        GradientDrawable g = round(fill, radiusPx);
        g.setStroke(strokeWidthPx, stroke);
        return g;
    }

    static GradientDrawable gradient(int from, int to, float radiusPx) {
        GradientDrawable g = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{from, to});
        g.setCornerRadius(radiusPx);
        return g;
    }

    /**
     * With content, the ripple is clipped by that content. With no content, an opaque white
     * rectangle with a zero radius serves only as a mask, so the ripple stays within the view's
     * rectangle and the white is never drawn.
     */
    static Drawable ripple(Drawable content, int rippleColor) {
        return new RippleDrawable(
                ColorStateList.valueOf(rippleColor), content, content == null ? round(0xFFFFFFFF, 0) : null);
    }

    /**
     * Combines the ripple background with click and focus flags, so the view reacts to taps and
     * keyboard or remote navigation. Any background already set on the view is replaced.
     */
    static void clickable(View v, Drawable content, int rippleColor, View.OnClickListener l) {
        v.setBackground(ripple(content, rippleColor));
        v.setClickable(true);
        v.setFocusable(true);
        v.setOnClickListener(l);
    }

    // ------------------------------------------------------------------
    // Text
    // ------------------------------------------------------------------

    static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        // The bold flag picks the style within the Naskh face, or within the default face when
        // naskh() returns it.
        t.setTypeface(naskh(c), bold ? Typeface.BOLD : Typeface.NORMAL);
        // Direction is fixed from L.rtl() rather than taken from the text content. Gravity START
        // then aligns to the matching side.
        t.setTextDirection(L.rtl() ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        t.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Include font padding so tall glyphs are not clipped, and add a touch of line height.
        t.setIncludeFontPadding(true);
        t.setLineSpacing(0, 1.05f);
        return t;
    }

    /**
     * Mutates and returns the same TextView, so it can wrap a text(...) call inline.
     */
    static TextView lines(TextView t, int maxLines) {
        t.setMaxLines(maxLines);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    static ImageView icon(Context c, int res, int color, int sizeDp) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(res);
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // LinearLayout params assume the icon is added to a LinearLayout. Width and height are
        // both the given dp size.
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return iv;
    }

    /**
     * An "icon tile": a tinted glyph sitting on a rounded-square fill. {@code sizeDp}
     * is the tile size; the glyph renders at half that.
     */
    static android.widget.FrameLayout iconTile(Context c, int res, int glyphColor, int fill,
                                               int sizeDp, int radiusDp) {
        android.widget.FrameLayout tile = new android.widget.FrameLayout(c);
        tile.setBackground(round(fill, dp(c, radiusDp)));
        ImageView iv = new ImageView(c);
        iv.setImageResource(res);
        iv.setColorFilter(glyphColor, PorterDuff.Mode.SRC_IN);
        // Integer halving of the tile size: a 40dp tile gets a 20dp glyph, and a 41dp tile also
        // gets 20dp.
        int g = sizeDp / 2;
        tile.addView(iv, new android.widget.FrameLayout.LayoutParams(dp(c, g), dp(c, g), Gravity.CENTER));
        tile.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return tile;
    }

    /**
     * A borderless icon-only tap control with a ripple and a 44dp touch target.
     */
    static ImageView iconButton(Context c, int res, int color, int ripple, View.OnClickListener l) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(res);
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        int pad = dp(c, 10);
        iv.setPadding(pad, pad, pad, pad);
        // A RippleDrawable with neither content nor mask draws an unbounded ripple, which gives
        // the borderless look. The 10dp padding on each side leaves a 24dp glyph area inside the
        // 44dp square.
        iv.setBackground(new RippleDrawable(ColorStateList.valueOf(ripple), null, null));
        iv.setClickable(true);
        iv.setOnClickListener(l);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 44), dp(c, 44)));
        return iv;
    }

    // ------------------------------------------------------------------
    // Layout builders
    // ------------------------------------------------------------------

    static LinearLayout hbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setLayoutDirection(L.dir());
        return l;
    }

    static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutDirection(L.dir());
        return l;
    }

    static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpm(Context c, int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    static View space(Context c, int dpHeight) {
        View v = new View(c);
        // A 1-pixel wide, invisible view used only for vertical spacing inside a vertical
        // LinearLayout.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, dpHeight)));
        return v;
    }

    static View divider(Context c, Palette p) {
        View v = new View(c);
        v.setBackgroundColor(p.stroke);
        // A hairline of 0.7dp, kept at least one pixel on low-density screens where the cast would
        // round it to 0.
        v.setLayoutParams(new LinearLayout.LayoutParams(MP, Math.max(1, dp(c, 0.7f))));
        return v;
    }

    /** A rounded surface card from the active palette. */
    static LinearLayout card(Context c, Palette p) {
        LinearLayout card = vbox(c);
        card.setBackground(round(p.surface, dp(c, 18), p.stroke, Math.max(1, dp(c, 0.7f))));
        card.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // In the dark palette elevation is 0, so no shadow is drawn and the stroke alone outlines
        // the card.
        card.setElevation(p.dark ? 0 : dp(c, 1));
        return card;
    }

    /** Small section header above a card group. */
    static TextView section(Context c, Palette p, String label) {
        TextView t = text(c, label, 16, p.text, true);
        t.setPadding(dp(c, 4), dp(c, 18), dp(c, 4), dp(c, 8));
        return t;
    }

    /** A selectable chip (outlined surface / primary when selected). */
    static TextView chip(Context c, Palette p, String label, boolean selected,
                         View.OnClickListener l) {
        TextView t = text(c, label, 13.5f, selected ? p.onPrimary : p.text, selected);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(dp(c, 14), dp(c, 7), dp(c, 14), dp(c, 7));
        // A radius of 50dp is larger than half the chip's height, so the ends render as full
        // semicircles, which gives a pill shape.
        Drawable bg = selected
                ? round(p.primary, dp(c, 50))
                : round(p.surface, dp(c, 50), p.stroke, Math.max(1, dp(c, 1)));
        // Without a listener the chip gets the plain background and is not made clickable or
        // focusable.
        if (l != null) clickable(t, bg, p.primarySoft, l);
        else t.setBackground(bg);
        return t;
    }

    /** A small rounded badge. */
    static TextView badge(Context c, Palette p, String label) {
        TextView t = text(c, label, 12, p.primary, true);
        t.setSingleLine(true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 9), dp(c, 2), dp(c, 9), dp(c, 3));
        t.setBackground(round(p.primarySoft, dp(c, 50)));
        return t;
    }

    /** A rounded button (filled primary or tonal), with an optional leading icon. */
    static TextView button(Context c, Palette p, String label, int iconRes, boolean filled,
                           View.OnClickListener l) {
        TextView b = text(c, label, 15, filled ? p.onPrimary : p.primary, true);
        b.setGravity(Gravity.CENTER);
        b.setSingleLine(true);
        b.setPadding(dp(c, 16), dp(c, 11), dp(c, 16), dp(c, 11));
        if (iconRes != 0) {
            // The drawable is mutated so its colour filter does not change other drawables loaded
            // from the same resource. Bounds must be set by hand because
            // setCompoundDrawablesRelative uses the bounds the drawable already has.
            Drawable d = c.getResources().getDrawable(iconRes).mutate();
            d.setColorFilter(filled ? p.onPrimary : p.primary, PorterDuff.Mode.SRC_IN);
            int s = dp(c, 20);
            d.setBounds(0, 0, s, s);
            b.setCompoundDrawablesRelative(d, null, null, null);
            b.setCompoundDrawablePadding(dp(c, 8));
        }
        // The ripple is translucent white over the filled primary background and translucent black
        // over the tonal one, so the press stays visible on either.
        clickable(b, round(filled ? p.primary : p.primarySoft, dp(c, 14)),
                filled ? 0x33FFFFFF : 0x22000000, l);
        return b;
    }

    /** A single-line text field whose text direction follows its first strong character. */
    static EditText input(Context c, Palette p, String hint) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setHintTextColor(p.text3);
        e.setTextColor(p.text);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Search/input fields render Arabic with the bundled Naskh face too.
        e.setTypeface(naskh(c));
        e.setSingleLine(true);
        // FIRST_STRONG lets an Arabic query display right-to-left even in an English layout. The
        // layout direction still follows L.dir().
        e.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        e.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        e.setLayoutDirection(L.dir());
        e.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The IME action key shows "Search"; the editor-action callback is wired by the caller.
        e.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        e.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        e.setBackground(round(p.surface2, dp(c, 12)));
        e.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
        return e;
    }

    /** Hide the soft keyboard. */
    static void hideKeyboard(View v) {
        android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager)
                        v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token is null when the view is not attached to a window, so the call only
        // works on a view that is currently on screen.
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /** Focus the field and bring up the soft keyboard. */
    static void showKeyboard(View v) {
        v.requestFocus();
        android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager)
                        v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request that the input method may decline. The view is focused first
        // because the keyboard attaches to the focused view.
        if (imm != null) imm.showSoftInput(v, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
    }

    static void toast(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    /** An AlertDialog builder themed for dark/light mode, with haptics attached to the dialog window. */
    static AlertDialog.Builder dialog(Activity a) {
        int theme = Palette.isDark(a)
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert;
        // Overriding create() covers both create() and Builder.show(), which calls create(). This
        // way every dialog from this builder passes its window to Haptic.attach.
        return new AlertDialog.Builder(a, theme) {
            @Override
            public AlertDialog create() {
                AlertDialog d = super.create();
                Haptic.attach(d.getWindow());
                return d;
            }
        };
    }

    interface OnText {
        void text(String s);
    }

    /**
     * Show a text-prompt dialog. The keyboard's editor action submits immediately.
     * Empty (after trimming) input is ignored.
     *
     * @param initial pre-filled text (null for empty)
     */
    static void prompt(Activity a, String title, String hint, String initial,
                       String positiveLabel, OnText onOk) {
        Palette p = Palette.of(a);
        final EditText input = input(a, p, hint);
        // The cursor is placed after the pre-filled text, so typing appends rather than
        // overwriting from the start.
        if (initial != null) {
            input.setText(initial);
            input.setSelection(initial.length());
        }

        FrameLayout holder = new FrameLayout(a);
        // The horizontal padding insets the field from the dialog edges. No bottom padding is
        // added because the button bar follows directly.
        holder.setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0);
        holder.addView(input);

        final AlertDialog d = dialog(a)
                .setTitle(title)
                .setView(holder)
                .setPositiveButton(positiveLabel, (x, y) -> {
                    String s = input.getText().toString().trim();
                    if (!s.isEmpty()) onOk.text(s);
                })
                .setNegativeButton(L.t("cancel"), null)
                .create();

        // Returning true consumes the action even for blank input, so pressing Search on an empty
        // field keeps the dialog open. Dismissing before the callback means onOk runs after the
        // dialog is closed.
        input.setOnEditorActionListener((v, actionId, event) -> {
            String s = input.getText().toString().trim();
            if (!s.isEmpty()) {
                d.dismiss();
                onOk.text(s);
            }
            return true;
        });
        d.show();
        // The 150 ms delay lets the dialog window be shown and attached before focus and the
        // keyboard are requested.
        input.postDelayed(() -> showKeyboard(input), 150);
    }

    /**
     * Header background: the palette gradient when it has rounded corners; with no corner
     * radius, the gradient sits above a 3dp gold bottom border.
     */
    static Drawable headerBg(Context c, Palette p, float cornerDp) {
        Drawable grad = gradient(p.headerA, p.headerB, dp(c, cornerDp));
        if (cornerDp > 0) return grad;
        // The gold layer fills the whole drawable, dark at both ends and bright in the middle.
        // Only its bottom 3dp stays visible below the inset gradient.
        GradientDrawable gold = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{p.goldDeep, p.gold, p.goldDeep});
        android.graphics.drawable.LayerDrawable ld =
                new android.graphics.drawable.LayerDrawable(new Drawable[]{gold, grad});
        ld.setLayerInset(1, 0, 0, 0, dp(c, 3)); // gradient sits above the 3dp gold border
        return ld;
    }

    /** RTL-aware back-chevron resource. */
    static int backIcon() {
        // In right-to-left layouts "back" points right, so the chevrons swap. fwdIcon() below
        // returns the opposite of this choice.
        return L.rtl()
                ? R.drawable.ic_chevron_right : R.drawable.ic_chevron_left;
    }

    /** RTL-aware forward-chevron resource. */
    static int fwdIcon() {
        return L.rtl()
                ? R.drawable.ic_chevron_left : R.drawable.ic_chevron_right;
    }

    /** Open a URL with an external viewer; shows the URL in a toast if that fails. */
    static void openExternal(Activity a, String url) {
        try {
            // startActivity throws when no installed app handles the intent. The catch then shows
            // the URL in a toast, so the user can still see the link.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            toast(a, url);
        }
    }

    /** A small indeterminate spinner tinted with the palette accent. */
    static ProgressBar spinner(Context c, Palette p) {
        ProgressBar pb = new ProgressBar(c);
        // Only the indeterminate tint is set, leaving the spinner's default size and style.
        pb.setIndeterminateTintList(ColorStateList.valueOf(p.primary));
        return pb;
    }

    /** Returns the string unchanged. */
    static String arabicDigits(String s) {
        return s;
    }
}
