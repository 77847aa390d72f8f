/*
 * Shows a bottom-anchored dialog with the answer from an online pass over some text, either a
 * translation or diacritics restoration. In translate mode the WebView is hidden. A native text
 * view in a scroll view is filled by the UrduTranslator listener through progress, done and fail,
 * and the returned task is kept so it can be cancelled. In diacritics mode the text is posted as a
 * form into the WebView, which is restyled after each page load and swapped for the error text on
 * main-frame errors. The copy button reads whichever view holds the answer. Dismissing the dialog
 * cancels the task and destroys the WebView.
 */
package com.solderel.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * Bottom sheet showing the result of an online AI pass over a text:
 * translation (through UrduTranslator) or diacritics restoration (a POST
 * loaded into a WebView).
 */
final class AiSheet {
    /**
     * Any kind other than TRANSLATE follows the diacritics path.
     */
    static final int TRANSLATE = 1, DIACRITICS = 2;

    private AiSheet() {
    }

    /**
     * Uses the translator's current target language.
     */
    static void show(Activity act, int kind, String text) {
        show(act, kind, text, UrduTranslator.target());
    }

    static void show(Activity act, int kind, String text, String target) {
        // Only "en" switches the output to left-to-right. Every other target uses right-to-left
        // with the nastaliq face.
        final boolean toEn = "en".equals(target);
        final Palette p = Palette.of(act);
        // The address is used only on the diacritics path.
        final String url = kind == TRANSLATE
                ? "https://nlp-4.baharsound.ir/translate"
                : "https://nlp-5.baharsound.ir/diacritics_restoration";
        final String title = kind == TRANSLATE
                ? L.f("tr_banner", UrduTranslator.langName(target))
                : L.t("ai_diacritics");

        final Dialog dlg = new Dialog(act);
        Haptic.attach(dlg.getWindow());
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = Ui.vbox(act);
        root.setBackground(Ui.round(p.surface, Ui.dp(act, 22)));
        root.setPadding(Ui.dp(act, 16), Ui.dp(act, 14), Ui.dp(act, 16), Ui.dp(act, 12));

        LinearLayout head = Ui.hbox(act);
        head.addView(Ui.iconTile(act, kind == TRANSLATE ? R.drawable.ic_public
                : R.drawable.ic_brush, p.primary, p.primarySoft, 38, 19));
        final TextView ttl = Ui.text(act, title, 16.5f, p.text, true);
        ttl.setPadding(Ui.dp(act, 10), 0, Ui.dp(act, 10), 0);
        head.addView(ttl, Ui.lp(0, -2, 1));
        head.addView(Ui.iconButton(act, R.drawable.ic_close, p.text2, p.primarySoft,
                v -> dlg.dismiss()));
        root.addView(head);

        // The source text preview is clipped to three lines.
        TextView src = Ui.lines(Ui.text(act, text, 14, p.text2, false), 3);
        src.setPadding(Ui.dp(act, 12), Ui.dp(act, 8), Ui.dp(act, 12), Ui.dp(act, 8));
        src.setBackground(Ui.round(p.surface2, Ui.dp(act, 12)));
        root.addView(src, Ui.lpm(act, -1, -2, 0, 10, 0, 10));

        // A fixed 300dp area stacks the WebView, the spinner and the error text. Later children
        // draw on top.
        FrameLayout results = new FrameLayout(act);
        final WebView wv = new WebView(act);
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setUserAgentString(Net.UA);
        results.addView(wv, new FrameLayout.LayoutParams(-1, -1));
        final ProgressBar spin = Ui.spinner(act, p);
        results.addView(spin, new FrameLayout.LayoutParams(Ui.dp(act, 40), Ui.dp(act, 40),
                Gravity.CENTER));
        final TextView nope = Ui.text(act, L.t("ai_unavailable"), 14,
                p.text2, false);
        nope.setGravity(Gravity.CENTER);
        nope.setVisibility(View.GONE);
        results.addView(nope, new FrameLayout.LayoutParams(-1, -1));
        root.addView(results, Ui.lp(-1, Ui.dp(act, 300)));
        // The text colour follows the palette's dark flag and is injected into the page style
        // below.
        final String fg = p.dark ? "#E7EFEB" : "#14211C";
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView v, String u, Bitmap i) {
                spin.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView v, String u) {
                spin.setVisibility(View.GONE);
                // Restyle the remote page so its answer matches the sheet's
                // colours, direction and text size.
                v.evaluateJavascript("(function(){var s=document.createElement('style');"
                        + "s.textContent='html,body{background:transparent!important;"
                        + "color:" + fg + "!important;direction:rtl;font-size:18px;"
                        + "line-height:1.9;font-family:sans-serif;padding:4px 6px;margin:0;"
                        + "word-wrap:break-word}*{color:inherit!important;background:transparent!important}'"
                        + ";document.head&&document.head.appendChild(s);})()", null);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only main-frame failures switch to the error text. Failed subresources leave the
                // page as it is.
                if (r.isForMainFrame()) {
                    spin.setVisibility(View.GONE);
                    nope.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE, so the WebView keeps its space while the error
                    // text covers the area.
                    v.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true blocks every navigation, so tapping a link inside the answer does
                // nothing.
                return true;
            }
        });
        // A one-element array lets the dismiss listener see the task that is assigned later.
        final UrduTranslator.Task[] task = {null};
        // Created in both modes, but only added to the layout in translate mode.
        final TextView out = Ui.text(act, "", 19, p.text, false);
        if (kind == TRANSLATE) {
            // Translation is shown in a native text view; the WebView is not used.
            wv.setVisibility(View.GONE);
            ScrollView sv = new ScrollView(act);
            if (toEn) {
                // English is laid out left to right.
                out.setTypeface(Typeface.SERIF);
                out.setTextSize(17);
                out.setTextDirection(View.TEXT_DIRECTION_LTR);
                out.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                out.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } else {
                try {
                    out.setTypeface(Typeface.createFromAsset(
                            act.getAssets(), "fonts/nastaliq.ttf"));
                } catch (Exception ignored) {
                    // Default face still reads.
                }
                out.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            out.setGravity(Gravity.START);
            out.setLineSpacing(Ui.dp(act, 6), 1.1f);
            out.setTextIsSelectable(true);
            out.setPadding(Ui.dp(act, 6), Ui.dp(act, 4), Ui.dp(act, 6), Ui.dp(act, 4));
            sv.addView(out);
            // Inserted at index 0 so the spinner and error text still draw above the translation.
            results.addView(sv, 0, new FrameLayout.LayoutParams(-1, -1));
            // withFamily is false only inside a ReaderActivity whose shiaLib() is false.
            boolean withFamily = !(act instanceof ReaderActivity) || ((ReaderActivity) act).shiaLib();
            task[0] = UrduTranslator.translate(act, text, withFamily, target,
                    new UrduTranslator.Listener() {
                        @Override
                        public void progress(String s, int engine) {
                            // Partial text is shown as it arrives. done then replaces it with the
                            // final translation.
                            spin.setVisibility(View.GONE);
                            out.setText(s);
                        }

                        @Override
                        public void done(String t, int engine, String note) {
                            spin.setVisibility(View.GONE);
                            out.setText(t);
                            // Gemini gets the first label; any other engine value gets the
                            // second.
                            ttl.setText(title + " · "
                                    + (engine == UrduTranslator.GEMINI ? "Gemini AI"
                                    : "Google"));
                            // note is a string key, looked up through L.t before being shown.
                            if (note != null)
                                Ui.toast(act, L.t(note));
                        }

                        @Override
                        public void fail(String reason) {
                            spin.setVisibility(View.GONE);
                            // Failure reuses the error view and puts the reason on a second line.
                            nope.setText(L.t("tr_failed") + "\n" + reason);
                            nope.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            try {
                // The body is a single form field named text, URL-encoded as UTF-8. An encoding
                // error shows the error text and loads nothing.
                wv.postUrl(url, ("text=" + URLEncoder.encode(text, "UTF-8"))
                        .getBytes("UTF-8"));
            } catch (Exception e) {
                nope.setVisibility(View.VISIBLE);
            }
        }

        LinearLayout acts = Ui.hbox(act);
        acts.setPadding(0, Ui.dp(act, 10), 0, 0);
        acts.addView(Ui.button(act, p, L.t("ai_copy"), R.drawable.ic_copy, true, v -> {
            if (kind == TRANSLATE) {
                // The translation is in the native output view; the WebView
                // is hidden.
                String translation = out.getText().toString().trim();
                // Nothing is copied until some translation text has arrived.
                if (translation.isEmpty()) return;
                ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("text", translation));
                Ui.toast(act, L.t("copied"));
                return;
            }
            // evaluateJavascript delivers the result as a JSON string literal. Wrapping it in
            // brackets and reading element 0 unescapes it, so "\"a\\nb\"" becomes a, newline, b. A
            // missing body yields '', and the copy is skipped.
            wv.evaluateJavascript("(function(){return document.body?document.body.innerText:'';})()", r -> {
                String s = "";
                try {
                    s = new JSONArray("[" + r + "]").getString(0).trim();
                } catch (Exception ignored) {
                }
                if (s.isEmpty()) return;
                ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("text", s));
                Ui.toast(act, L.t("copied"));
            });
        }), Ui.lp(0, -2, 1));
        root.addView(acts);

        dlg.setContentView(root);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.BOTTOM);
            // Full width, height wrapping the content. Combined with bottom gravity this gives the
            // sheet look.
            w.setLayout(-1, -2);
            w.getDecorView().setPadding(Ui.dp(act, 8), 0, Ui.dp(act, 8), Ui.dp(act, 8));
        }
        // Runs on every dismissal, whether from the close button or outside the dialog.
        dlg.setOnDismissListener(d -> {
            // Cancel the pending translation so its result can't reach a
            // closed sheet.
            if (task[0] != null) task[0].cancel();
            // Destroying the WebView stops any page still loading and releases it, so the sheet
            // cannot be reused after this.
            wv.destroy();
        });
        dlg.show();
    }
}
