/*
 * Shows a modal dialog for choosing the post translation language. It builds a rounded card with a
 * header and close button, an Urdu row and an English row made by option(), an optional Arabic
 * row, and a note. The stored translation language from Store marks which row starts checked.
 * Tapping any choice dismisses the dialog and then hands its code ("ur", "en" or "ar") to the Pick
 * callback, which is left to act on or store the choice. Closing through the header button never
 * calls the callback.
 */
package com.solderel.library;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Translation-language picker dialog. */
final class TrPicker {
    private TrPicker() {}

    interface Pick { void pick(String lang); }

    /** {@code showAr} adds a "show Arabic" option that picks "ar". */
    static void show(Activity act, boolean showAr, Pick cb) {
        Palette pal = Palette.of(act);
        // Read only to preselect a row; setTrLang writes just "ur" or "en" and the default is
        // "ur", so normally one of the two rows starts checked.
        String last = Store.get(act).trLang();
        Dialog dlg = new Dialog(act);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Haptic.attach(dlg.getWindow());

        LinearLayout box = Ui.vbox(act);
        box.setLayoutDirection(L.dir());
        box.setBackground(Ui.round(pal.surface, Ui.dp(act, 22)));
        box.setPadding(Ui.dp(act, 18), Ui.dp(act, 16), Ui.dp(act, 18), Ui.dp(act, 12));

        LinearLayout head = Ui.hbox(act);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.iconTile(act, R.drawable.ic_translate, pal.primary, pal.primarySoft, 38, 19));
        LinearLayout txt = Ui.vbox(act);
        txt.setPadding(Ui.dp(act, 12), 0, Ui.dp(act, 12), 0);
        txt.addView(Ui.text(act, L.t("tr_pick_title"), 16.5f, pal.text, true));
        txt.addView(Ui.text(act, L.t("tr_pick_sub"), 12.5f, pal.text3, false));
        head.addView(txt, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(Ui.iconButton(act, R.drawable.ic_close, pal.text2, pal.primarySoft,
                v -> dlg.dismiss()));
        box.addView(head);

        // Preview the Urdu choice in Nastaliq when the font asset loads.
        Typeface ur = null;
        // If the font asset is missing or fails to load, ur stays null and option() keeps the face
        // Ui.text gave the title.
        try {
            ur = Typeface.createFromAsset(act.getAssets(), "fonts/nastaliq.ttf");
        } catch (Exception ignored) {}

        // The -1 and -2 arguments are the MATCH_PARENT and WRAP_CONTENT values, so each row spans
        // the card width.
        box.addView(option(act, pal, dlg, "ur", "اردو",
                L.t("tr_lang_ur_sub"), ur, "ur".equals(last), cb),
                Ui.lpm(act, -1, -2, 0, 14, 0, 0));
        box.addView(option(act, pal, dlg, "en", "English",
                L.t("tr_lang_en_sub"), Typeface.SERIF, "en".equals(last), cb),
                Ui.lpm(act, -1, -2, 0, 10, 0, 0));

        if (showAr) {
            TextView ar = Ui.text(act, L.t("tr_show_ar"), 14f, pal.primary, true);
            ar.setGravity(Gravity.CENTER);
            ar.setPadding(0, Ui.dp(act, 13), 0, Ui.dp(act, 13));
            // Dismisses first, then reports "ar", the same order the language rows use.
            Ui.clickable(ar, Ui.round(pal.primarySoft, Ui.dp(act, 14)),
                    pal.primarySoft, v -> { dlg.dismiss(); cb.pick("ar"); });
            box.addView(ar, Ui.lpm(act, -1, -2, 0, 10, 0, 0));
        }
        TextView note = Ui.text(act, L.t("tr_pick_note"),
                11.5f, pal.text3, false);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, Ui.dp(act, 10), 0, 0);
        box.addView(note);

        dlg.setContentView(box);
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window background lets only the rounded box drawable show, not the
            // default dialog frame.
            w.setBackgroundDrawable(new ColorDrawable(0));
            // The width is the smaller of the display width less Ui.dp(36) and Ui.dp(420), so
            // narrow screens keep a margin and wide ones stop at the cap.
            w.setLayout(Math.min(act.getResources().getDisplayMetrics().widthPixels
                            - Ui.dp(act, 36), Ui.dp(act, 420)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dlg.show();
    }

    private static View option(Activity act, Palette pal, Dialog dlg, String code,
                               String title, String sub, Typeface titleFace, boolean sel, Pick cb) {
        LinearLayout row = Ui.hbox(act);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(act, 16), Ui.dp(act, 12), Ui.dp(act, 16), Ui.dp(act, 12));
        LinearLayout txt = Ui.vbox(act);
        // The Urdu title is larger and not bold, since its Nastaliq face is applied as NORMAL;
        // other titles are bold.
        TextView t = Ui.text(act, title, "ur".equals(code) ? 22f : 19f, pal.text, !"ur".equals(code));
        if (titleFace != null) t.setTypeface(titleFace, "ur".equals(code) ? Typeface.NORMAL : Typeface.BOLD);
        // A fixed direction per code keeps Urdu right-to-left and English left-to-right whatever
        // L.dir() sets on the box.
        t.setTextDirection("ur".equals(code) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        txt.addView(t);
        txt.addView(Ui.text(act, sub, 12f, pal.text3, false));
        row.addView(txt, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (sel) row.addView(Ui.text(act, "✓", 18f, pal.gold, true));
        // A selected row gets a primarySoft fill with a 2-unit gold stroke; the others get
        // surface2 with a 1-unit stroke.
        Ui.clickable(row, Ui.round(sel ? pal.primarySoft : pal.surface2,
                        Ui.dp(act, 16), sel ? pal.gold : pal.stroke, Ui.dp(act, sel ? 2 : 1)),
                pal.primarySoft, v -> { dlg.dismiss(); cb.pick(code); });
        return row;
    }
}
