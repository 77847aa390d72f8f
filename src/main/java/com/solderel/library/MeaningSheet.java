/*
 * Looks up an Arabic word by loading its page from the dictionary site in a WebView, running a
 * script that pulls entries and related words out of the page as JSON, and drawing them as rows in
 * a bottom-sheet dialog. show builds the dialog and a local Controller whose methods hand control
 * along: lookup serves a cached result or calls load, each finished page schedules extract, and
 * extract renders, probes again, advances to the next candidate form through load, or reports
 * nothing found. A static, size-capped CACHE of result JSON is shared with warmUp, which loads a
 * fixed word in an invisible WebView ahead of time so cookies and one cached result exist before a
 * sheet opens. The current-lookup reference, per-load tokens, the done flag and a watchdog keep
 * late callbacks from acting on a newer lookup.
 */
package com.solderel.library;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Arabic word meanings extracted from almaany.com pages loaded in a
 * WebView. When a Cloudflare challenge does not clear by itself, the page
 * is shown so the user can pass the verify step.
 */
final class MeaningSheet {

    /**
     * Callback that the search button runs with the current lookup's word, after it has dismissed
     * the sheet.
     */
    interface OnSearch {
        void search(String word);
    }

    /**
     * Each lookup URL is this prefix, the URI-encoded word and a trailing slash. The link handler
     * in show reads the word back from such a path: for "/ar/dict/ar-ar/<word>/" the path segments
     * are ar, dict, ar-ar and the word, so the word is at index 3.
     */
    private static final String BASE = "https://www.almaany.com/ar/dict/ar-ar/";
    /**
     * How long load waits before its watchdog stops the page and shows the error with retry. The
     * watchdog does nothing if the lookup finished, is in a challenge, or has been replaced.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * Shared by every sheet and by warmUp. Keys are Lookup.word, the word as looked up rather than
     * the candidate form that matched. Values are the extract script's JSON. The map is
     * access-ordered (third argument true), so get moves an entry to the end and eviction drops
     * the least recently used entry.
     */
    private static final Map<String, String> CACHE =
            new LinkedHashMap<String, String>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    // A put that brings the size to 81 evicts the eldest entry, so at most 80
                    // results stay cached.
                    return size() > 80;
                }
            };

    /**
     * Not instantiable; all members are static.
     */
    private MeaningSheet() {}

    /** Strips diacritics/tatweel/punctuation, stops at the first space:
     *  copied selections carry marks (أُكْتُبُ) and trailing punctuation. */
    static String clean(String w) {
        // Null becomes the empty string, which show and isWord reject as shorter than two letters.
        if (w == null) return "";
        // The first pass deletes the listed marks outright, so a word is not split at them. The
        // second pass turns every character outside the kept ranges into a space, so two words
        // joined by a comma or a line break end up as the first word alone.
        String s = w.replaceAll("[\\u064B-\\u065F\\u0670\\u0640\\u06D6-\\u06ED]", "")
                .replaceAll("[^\\u0621-\\u063A\\u0641-\\u064A\\u0671-\\u06D3 ]", " ")
                .trim();
        // trim removed any leading space, so a space found here always ends the first word. For a
        // selection of two words joined by a comma, the comma became a space and only the first
        // word is returned.
        int sp = s.indexOf(' ');
        return sp > 0 ? s.substring(0, sp) : s;
    }

    /**
     * Accepts 2 to 40 characters after trimming, with no whitespace inside, and at least two kept
     * letters after clean. A string of Latin letters or punctuation cleans to empty and fails.
     */
    static boolean isWord(String cleaned) {
        if (cleaned == null) return false;
        String s = cleaned.trim();
        return s.length() >= 2 && s.length() <= 40
                && !s.matches(".*\\s.*")
                && clean(s).length() >= 2;
    }

    /** Cleaned word plus up to two variants without a leading conjunction
     *  and/or article prefix; a form with no definitions tries the next one. */
    static List<String> candidates(String cleaned) {
        // The input comes first, so the word exactly as cleaned is always tried before any
        // stripped form.
        List<String> out = new ArrayList<>();
        out.add(cleaned);
        String rest = cleaned;
        // The conjunction is stripped only from words longer than three letters, and the shortened
        // form becomes the base for the article check below.
        if (rest.length() > 3 && (rest.startsWith("و") || rest.startsWith("ف"))) {
            rest = rest.substring(1);
            out.add(rest);
        }
        // Prefixes are tested in the listed order and only the first match is stripped. Example: a
        // seven-letter word made of the conjunction, the two-letter article and four letters gives
        // three candidates of 7, 6 and 4 letters.
        for (String p : new String[]{"وال", "فال", "بال", "كال", "لل", "ال"}) {
            // At least two letters must remain, so an article plus a single letter is never
            // reduced to one letter.
            if (rest.startsWith(p) && rest.length() - p.length() >= 2) {
                String stripped = rest.substring(p.length());
                if (!out.contains(stripped)) out.add(stripped);
                break;
            }
        }
        return out.size() > 3 ? out.subList(0, 3) : out;
    }

    /**
     * Shared setup for the warm-up and the sheet WebViews. JavaScript is needed for the extract
     * script and for challenge pages. Third-party cookies are accepted together with first-party
     * ones so cookies set during a challenge stay in the shared CookieManager for later loads.
     */
    private static void configure(WebView wv) {
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadsImagesAutomatically(true);
        // Blocked during automated loads, released when the page may be
        // seen (challenge / verify step / full-site view).
        s.setBlockNetworkImage(true);
        // Fixed text zoom keeps the page's text size independent of the system font scale whenever
        // the site is shown.
        s.setTextZoom(100);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
    }

    /**
     * Substring match on the request host. Both WebViewClients answer matching requests with an
     * empty text/plain body, so the page never receives those resources. A null host is not
     * matched and the request proceeds.
     */
    private static boolean adHost(String host) {
        return host != null && (host.contains("doubleclick")
                || host.contains("googlesyndication") || host.contains("adservice")
                || host.contains("google-analytics") || host.contains("googletagmanager")
                || host.contains("facebook") || host.contains("taboola")
                || host.contains("criteo") || host.contains("amazon-adsystem")
                || host.contains("adnxs") || host.contains("pubmatic"));
    }

    /**
     * Returns a JSON string in every case. s is "challenge" when the title or a challenge element
     * matches. Otherwise entries come from .meaning-results lists, or else from the first ordered
     * list within eight siblings after a heading matching a fixed pattern. Each entry has w (first
     * span/strong/b, or the text before a colon), t (first parenthesised text up to 30 characters)
     * and d (up to 14 distinct nested items, or else the rest of the item's text). Entries are
     * deduplicated, and there are at most 30 entries and at most 30 related words r. s is "ok"
     * with entries, "empty" with lists but no entries, and "none" otherwise or on a script error.
     */
    private static final String EXTRACT =
            "(function(){try{var t=document.title||'';if(/just a moment|attention required|\\u0644\\u062d\\u0638\\u0629/i.test(t)||document.querySelector('#challenge-form,#challenge-running,#cf-challenge-running,.cf-turnstile,[name=cf-turnstile-response],#turnstile-wrapper'))return JSON.stringify({s:'challenge'});function tx(n){return (n.textContent||'').replace(/\\s+/g,' ').trim();}var lists=[].slice.call(document.querySelectorAll('.meaning-results'));if(!lists.length){var hs=document.querySelectorAll('h1,h2');for(var i=0;i<hs.length;i++){if(/\\u062a\\u0639\\u0631\\u064a\\u0641\\s*\\u0648\\s*\\u0645\\u0639\\u0646\\u0649/.test(tx(hs[i]))){var n=hs[i];for(var k=0;k<8&&n;k++){n=n.nextElementSibling;if(!n)break;var o=n.tagName==='OL'?n:n.querySelector('ol');if(o){lists.push(o);break;}}}}}var out=[],seen={};for(var L=0;L<lists.length&&out.length<30;L++){var lis=lists[L].children;for(var j=0;j<lis.length&&out.length<30;j++){var li=lis[j];if(li.tagName!=='LI')continue;var c=li.cloneNode(true);var cu=c.querySelectorAll('ul,ol');for(var q=0;q<cu.length;q++)cu[q].parentNode.removeChild(cu[q]);var head=tx(c);var sp=li.querySelector('span,strong,b');var w=sp?tx(sp):head.split(':')[0];w=w.replace(/[:\\s]+$/,'');var m=head.match(/\\(([^)]{1,30})\\)/);var ty=m?m[1].trim():'';var d=[],ds={};var sub=li.querySelectorAll('ul>li,ol>li');for(var r=0;r<sub.length&&d.length<14;r++){var s=tx(sub[r]).replace(/^[-\\u2013\\s]+/,'');if(s&&!ds[s]){ds[s]=1;d.push(s);}}if(!d.length){var rest=head.replace(w,'').replace(/^[\\s:]+/,'').replace(/^\\([^)]*\\)\\s*/,'');if(rest)d.push(rest);}var key=w+'|'+ty+'|'+d.join('|');if(seen[key]||!w)continue;seen[key]=1;out.push({w:w,t:ty,d:d});}}var rel=[],rs={};var all=document.querySelectorAll('h2,h3,h4,div,span,p,strong');for(var a=0;a<all.length;a++){if(all[a].children.length===0&&tx(all[a])==='\\u0643\\u0644\\u0645\\u0627\\u062a \\u0630\\u0627\\u062a \\u0635\\u0644\\u0629'){var box=all[a].parentElement;for(var up=0;up<3&&box&&box.querySelectorAll('a[href*=\"/dict/ar-ar/\"]').length<3;up++)box=box.parentElement;if(!box)break;var ls=box.querySelectorAll('a[href*=\"/dict/ar-ar/\"]');for(var b=0;b<ls.length&&rel.length<30;b++){var x=tx(ls[b]);if(x&&x.length<30&&!rs[x]){rs[x]=1;rel.push(x);}}break;}}return JSON.stringify({s:out.length?'ok':(lists.length?'empty':'none'),e:out,r:rel});}catch(err){return JSON.stringify({s:'none',err:String(err)});}})()";

    /**
     * The fixed word warmUp loads. Its cache entry is also one of the signs, checked in warmUp,
     * that warming is no longer needed.
     */
    private static final String WARM_WORD = "كتاب";
    /**
     * 25 minutes, 1,500,000 ms.
     */
    private static final long WARM_TTL_MS = 25 * 60 * 1000L;
    /**
     * Set after a warm-up that ends "ok" or "empty", and when a sheet's challenge clears. warmUp
     * skips for WARM_TTL_MS after it.
     */
    private static long warmedAt = 0;
    /**
     * Non-null while a warm-up runs, which blocks a second one. warmOwner lets cancelWarmUp stop
     * only a warm-up started by the same activity.
     */
    private static WebView warmView;
    private static Activity warmOwner;

    /** True when the Cloudflare clearance cookie is present. */
    static boolean hasClearance() {
        // Reads the shared cookie string for the site. Any exception counts as no cookie.
        try {
            String c = CookieManager.getInstance().getCookie("https://www.almaany.com/");
            return c != null && c.contains("cf_clearance");
        } catch (Exception e) { return false; }
    }

    /** Loads a known word in a transparent WebView so the clearance cookie
     *  and a cached result are ready before the sheet opens. One warm-up at
     *  a time; skipped within the TTL of the last successful one, or when
     *  both the cookie and the cached word are already present. */
    static void warmUp(final Activity act) {
        // Only one warm-up at a time, and never for a missing or finishing activity.
        if (warmView != null || act == null || act.isFinishing()) return;
        if (System.currentTimeMillis() - warmedAt < WARM_TTL_MS
                || (hasClearance() && CACHE.containsKey(WARM_WORD))) return;
        // The invisible WebView is attached under the activity's content root at index 0, behind
        // existing content, with alpha 0 and a fixed 360×560 dp size rather than matching its
        // parent.
        final ViewGroup root = act.findViewById(android.R.id.content);
        if (root == null) return;
        final WebView wv;
        // WebView construction can throw when the platform's WebView is unavailable. The warm-up
        // is then silently skipped.
        try { wv = new WebView(act); } catch (Exception e) { return; }
        configure(wv);
        wv.setAlpha(0f);
        wv.setFocusable(false);
        wv.setClickable(false);
        root.addView(wv, 0, new ViewGroup.LayoutParams(
                Ui.dp(act, 360), Ui.dp(act, 560)));
        warmView = wv;
        warmOwner = act;
        // done lives in an array so the lambdas can change it. It makes destroy run once and stops
        // a poll callback that arrives after destroy.
        final Handler h = new Handler(Looper.getMainLooper());
        final boolean[] done = {false};
        // Runs from the 40 s timer or after a final poll result. Clearing the handler cancels both
        // the pending poll and the timer. The static fields are cleared only if they still refer
        // to this view, because cancelWarmUp may already have cleared them and a newer warm-up may
        // own them.
        final Runnable destroy = () -> {
            if (done[0]) return;
            done[0] = true;
            h.removeCallbacksAndMessages(null);
            try { CookieManager.getInstance().flush(); } catch (Exception ignore) {}
            if (warmView == wv) { warmView = null; warmOwner = null; }
            try { root.removeView(wv); wv.stopLoading(); wv.destroy(); }
            catch (Exception ignore) {}
        };
        // Kept in an array so the poll can repost itself and onPageFinished can cancel it.
        final Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            if (done[0]) return;
            wv.evaluateJavascript(EXTRACT, json -> {
                if (done[0]) return;
                String st = "none";
                try {
                    // evaluateJavascript passes the script's return value JSON-encoded, so a
                    // returned string arrives with quotes around it. Wrapping it as a one-element
                    // array and calling getString(0) unquotes it before it is parsed as an object.
                    JSONObject o = new JSONObject(new JSONArray("[" + json + "]").getString(0));
                    st = o.optString("s");
                    if ("ok".equals(st)) CACHE.put(WARM_WORD, o.toString());
                } catch (Exception ignore) {}
                // A challenge is polled every 2 s with no limit of its own; only the 40 s destroy
                // timer ends it.
                if ("challenge".equals(st)) {
                    // Challenge page: allow images and check again later.
                    wv.getSettings().setBlockNetworkImage(false);
                    h.postDelayed(poll[0], 2000);
                    return;
                }
                // A "none" result or a parse failure still destroys the view but leaves warmedAt
                // unchanged, so the next warmUp call may try again at once.
                if ("ok".equals(st) || "empty".equals(st)) warmedAt = System.currentTimeMillis();
                destroy.run();
            });
        };
        wv.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                if (url != null && url.contains("almaany.com")) {
                    // Redirects can finish several pages. Removing the pending poll first keeps
                    // only one poll scheduled, 400 ms after the latest page.
                    h.removeCallbacks(poll[0]);
                    // Brief settle before the first extract.
                    h.postDelayed(poll[0], 400);
                }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                String host = r.getUrl().getHost();
                // Blocks navigation (returns true) to a null host and to any host outside the site
                // and the challenge host; parsed as null || (!site && !challenge).
                return host == null || !host.endsWith("almaany.com")
                        && !host.endsWith("cloudflare.com");
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                if (adHost(r.getUrl().getHost()))
                    return new WebResourceResponse("text/plain", "utf-8",
                            new ByteArrayInputStream(new byte[0]));
                return null;
            }
        });
        // Hard limit on the whole warm-up, whatever the challenge state.
        h.postDelayed(destroy, 40000);
        wv.loadUrl(BASE + Uri.encode(WARM_WORD) + "/");
    }

    /** Stops and destroys the warm-up if it belongs to this activity; a
     *  warm-up owned by another activity is left alone. */
    static void cancelWarmUp(Activity act) {
        WebView wv = warmView;
        // Warm-ups owned by another activity, or no warm-up at all, leave everything untouched.
        if (wv == null || warmOwner != act) return;
        warmView = null;
        warmOwner = null;
        try {
            ViewGroup parent = (ViewGroup) wv.getParent();
            if (parent != null) parent.removeView(wv);
        } catch (Exception ignore) {}
        try { wv.stopLoading(); wv.destroy(); } catch (Exception ignore) {}
    }

    /**
     * Must be called on the main thread, since it creates a Dialog and WebViews. onClose runs
     * exactly once: immediately when the word is rejected, otherwise from the dismiss listener.
     */
    static void show(Activity act, String raw, OnSearch search, Runnable onClose) {
        final String cleaned = clean(raw);
        // Fewer than two kept letters shows the "none" toast and opens no sheet.
        if (cleaned.length() < 2) {
            Ui.toast(act, L.t("meaning_none"));
            if (onClose != null) onClose.run();
            return;
        }

        final Palette p = Palette.of(act);
        final Handler h = new Handler(Looper.getMainLooper());
        final Dialog dlg = new Dialog(act);
        Haptic.attach(dlg.getWindow());
        // requestWindowFeature must come before setContentView, which is called at the end of this
        // method.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LinearLayout root = Ui.vbox(act);
        root.setBackground(Ui.round(p.surface, Ui.dp(act, 22)));
        root.setPadding(Ui.dp(act, 16), Ui.dp(act, 12), Ui.dp(act, 16), Ui.dp(act, 12));

        // Header: book badge + [heading / word] + history back + close.
        LinearLayout head = Ui.hbox(act);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.iconTile(act, R.drawable.ic_book, p.gold, p.primarySoft, 38, 19));
        LinearLayout col = Ui.vbox(act);
        col.setPadding(Ui.dp(act, 10), 0, Ui.dp(act, 10), 0);
        col.addView(Ui.text(act, L.t("meaning_title"), 13, p.text2, false));
        // Starts with the raw trimmed text; lookup replaces it with the cleaned word before the
        // first load.
        final TextView wordView = Ui.text(act, raw.trim(), 22, p.primary, true);
        wordView.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        wordView.setSingleLine(true);
        wordView.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(wordView);
        head.addView(col, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Uses whichever chevron is not the forward icon, so back points the opposite way to
        // forward in either layout direction.
        final ImageView back = Ui.iconButton(act,
                Ui.fwdIcon() == R.drawable.ic_chevron_left
                        ? R.drawable.ic_chevron_right : R.drawable.ic_chevron_left,
                p.text2, p.primarySoft, null);
        back.setVisibility(View.GONE);
        head.addView(back);
        head.addView(Ui.iconButton(act, R.drawable.ic_close, p.text2, p.primarySoft,
                v -> dlg.dismiss()));
        root.addView(head);

        // Content stage: web-view (hidden verifier / full site) behind the
        // results scroll; status strip (spinner / error + retry) on top.
        int stageHeight = (int) (act.getResources().getDisplayMetrics().heightPixels * 0.52f);
        final FrameLayout stage = new FrameLayout(act);

        // The WebView sits lowest in the stage. It is never made GONE, only faded with alpha; the
        // click handlers test getAlpha() to tell whether the site is showing.
        final WebView wv = new WebView(act);
        wv.setBackgroundColor(p.surface);
        configure(wv);
        final WebSettings ws = wv.getSettings();
        wv.setAlpha(0f);
        stage.addView(wv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final ScrollView sv = new ScrollView(act);
        sv.setFillViewport(true);
        final LinearLayout results = Ui.vbox(act);
        results.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 6));
        sv.addView(results, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Without this the hidden WebView under the results would receive taps.
        sv.setClickable(true); // absorb taps over the hidden web-view
        stage.addView(sv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Topmost layer. Its opaque background and clickable flag hide and shield both layers
        // beneath while loading or showing an error.
        final LinearLayout ovTop = Ui.vbox(act);
        ovTop.setGravity(Gravity.CENTER);
        ovTop.setClickable(true);
        ovTop.setBackgroundColor(p.surface);
        final ProgressBar spinner = Ui.spinner(act, p);
        ovTop.addView(spinner, Ui.lp(Ui.dp(act, 40), Ui.dp(act, 40)));
        final TextView statusMsg = Ui.text(act, L.t("meaning_loading"), 14, p.text2, false);
        statusMsg.setGravity(Gravity.CENTER);
        statusMsg.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        ovTop.addView(statusMsg, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView retry = Ui.button(act, p, L.t("retry"),
                R.drawable.ic_refresh, false, null);
        // Shown only by showStatus(..., true), i.e. on timeout or a main-frame load error.
        retry.setVisibility(View.GONE);
        ovTop.addView(retry, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        stage.addView(ovTop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Note above the web-view while the verify page is shown.
        final TextView hint = Ui.text(act, L.t("meaning_verify"), 13, p.text, false);
        hint.setBackground(Ui.round(p.primarySoft, Ui.dp(act, 12)));
        hint.setPadding(Ui.dp(act, 12), Ui.dp(act, 8), Ui.dp(act, 12), Ui.dp(act, 8));
        hint.setVisibility(View.GONE);
        root.addView(hint, Ui.lpm(act, MATCH_PARENT, WRAP_CONTENT, 0, 8, 0, 0));

        root.addView(stage, Ui.lpm(act, MATCH_PARENT, stageHeight, 0, 8, 0, 4));

        final TextView src = Ui.text(act, L.t("meaning_src"), 11.5f, p.text3, false);
        src.setGravity(Gravity.CENTER);
        root.addView(src, Ui.lpm(act, MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 6));

        LinearLayout actions = Ui.hbox(act);
        final TextView copy = Ui.button(act, p, L.t("meaning_copy"),
                R.drawable.ic_copy, true, null);
        TextView find = Ui.button(act, p, L.t("sel_search"),
                R.drawable.ic_search, false, null);
        TextView open = Ui.button(act, p, L.t("meaning_full"),
                R.drawable.ic_open_in_new, false, null);
        actions.addView(copy, Ui.lpm(act, 0, WRAP_CONTENT, 0, 0, 4, 0));
        ((LinearLayout.LayoutParams) copy.getLayoutParams()).weight = 1;
        actions.addView(find, Ui.lpm(act, 0, WRAP_CONTENT, 4, 0, 4, 0));
        ((LinearLayout.LayoutParams) find.getLayoutParams()).weight = 1;
        actions.addView(open, Ui.lpm(act, WRAP_CONTENT, WRAP_CONTENT, 4, 0, 0, 0));
        root.addView(actions);

        // State shared between methods below.
        final Lookup[] cur = {null};            // current Lookup
        // Words to return to. A lookup from a related-word chip or a site link pushes the word it
        // replaces; back pops from the end.
        final List<String> backStack = new ArrayList<>();
        // Empty until a result renders. copy ignores taps while it is empty, and the full-site
        // toggle uses it to choose between results and the status layer.
        final String[] text = {""};             // plain result text for copying
        // Increases on every load, including moving to the next candidate of the same Lookup.
        final int[] tokGen = {0};
        // At most one watchdog is pending; load and render remove the previous one.
        final Runnable[] watchdog = {null};

        // Controller for the sheet's views and lookup flow.
        class Controller {

            // ---- view state ----
            // status: spinner overlay with a message
            void showStatus(boolean loading, String msg, boolean canRetry) {
                // Hides the results but leaves the WebView's alpha alone; callers that were
                // showing the site call showWeb(false) first.
                ovTop.setVisibility(View.VISIBLE);
                spinner.setVisibility(loading ? View.VISIBLE : View.GONE);
                statusMsg.setText(msg);
                retry.setVisibility(canRetry ? View.VISIBLE : View.GONE);
                sv.setVisibility(View.GONE);
            }

            // web-view as the visible stage (verify wall / full site);
            // releasing image-blocking only matters while it's showing
            void showWeb(boolean on) {
                // Turning the site off only fades it. The caller decides whether results or the
                // status layer come back.
                wv.setAlpha(on ? 1f : 0f);
                if (on) {
                    ovTop.setVisibility(View.GONE);
                    sv.setVisibility(View.GONE);
                    ws.setBlockNetworkImage(false);
                }
            }

            // ---- lookup flow ----
            void lookup(String word, boolean pushBack) {
                // Only lookups from chips and site links push. Retry, back and the first lookup
                // pass false, so pressing back repeatedly walks down the stack.
                if (pushBack && cur[0] != null) backStack.add(cur[0].word);
                back.setVisibility(backStack.isEmpty() ? View.GONE : View.VISIBLE);
                wordView.setText(word);
                // Replacing cur makes every pending callback of the previous Lookup fail its
                // cur[0] != l check.
                Lookup l = new Lookup(word);
                cur[0] = l;
                hint.setVisibility(View.GONE);
                showWeb(false);
                // Until this word renders, copy and the full-site toggle have no result of its own.
                text[0] = "";
                // A cache hit renders at once and is done, so a page still loading for an earlier
                // word is not read into it. The WebView leaves that page, so the full-site button
                // loads this word's.
                String cached = CACHE.get(word);
                if (cached != null) { l.done = true; wv.loadUrl("about:blank"); render(cached); return; }
                // Cache miss: spinner first, then the network load of the first candidate.
                showStatus(true, L.t("meaning_loading"), false);
                load(l);
            }

            // load / advance to the next candidate form; watchdog guards a
            // page that never finishes
            void load(Lookup l) {
                // A fresh token per load voids any watchdog built for an earlier candidate.
                // Example: the first form loads with token 5; advancing gives token 6, so a
                // watchdog holding 5 returns without acting.
                l.token = ++tokGen[0];
                final int tok = l.token;
                if (watchdog[0] != null) h.removeCallbacks(watchdog[0]);
                watchdog[0] = () -> {
                    // No timeout while a challenge is being checked or shown; the user may need
                    // longer than TIMEOUT_MS.
                    if (cur[0] != l || l.done || l.challenge || tok != l.token) return;
                    wv.stopLoading();
                    showStatus(false, L.t("meaning_err"), true);
                };
                h.postDelayed(watchdog[0], TIMEOUT_MS);
                wv.loadUrl(BASE + Uri.encode(l.current()) + "/");
            }

            // one DOM probe after a page settles; small settle-retry absorbs
            // late JS re-renders
            void extract(final int pass, final boolean settleMode) {
                // Acts on whatever lookup is current when the delayed call runs, and does nothing
                // once that lookup is done.
                final Lookup l = cur[0];
                if (l == null || l.done) return;
                wv.evaluateJavascript(EXTRACT, json -> {
                    // The sheet may have moved to another word, or finished, while the script ran.
                    if (cur[0] != l || l.done) return;
                    JSONObject o = null;
                    try { o = new JSONObject(new JSONArray("[" + json + "]").getString(0)); }
                    catch (Exception ignore) { }
                    // An unparsable result is treated like a page with no lists.
                    String s = o == null ? "none" : o.optString("s");

                    // Example: a challenge first seen at t = 0 is rechecked every 1.5 s. The
                    // spinner shows "checking" until 8 s; the first recheck at or after 8 s
                    // reveals the page with the hint. The alpha test keeps that from repeating.
                    if ("challenge".equals(s)) {
                        l.challenge = true;
                        ws.setBlockNetworkImage(false);
                        if (l.challengeSince == 0) l.challengeSince = System.currentTimeMillis();
                        // Show the page only after 8 s of challenge; keep
                        // re-checking either way.
                        if (System.currentTimeMillis() - l.challengeSince < 8000) {
                            showStatus(true, L.t("meaning_checking"), false);
                        } else if (wv.getAlpha() < 1f) {
                            hint.setVisibility(View.VISIBLE);
                            showWeb(true);
                        }
                        // Rechecks run in settle mode, so a non-ok page between challenge and
                        // result is not judged too early.
                        h.postDelayed(() -> extract(pass, true), 1500);
                        return;
                    }
                    // A settle probe acts only on "ok". Other outcomes wait for the extract
                    // scheduled by onPageFinished once the next page finishes.
                    if (settleMode && !"ok".equals(s)) return; // ok during settle → render below
                    // The first non-challenge result after a challenge hides the page, saves
                    // cookies, and sets warmedAt so warmUp skips for its TTL.
                    if (l.challenge) {
                        // Challenge cleared.
                        l.challenge = false;
                        l.challengeSince = 0;
                        hint.setVisibility(View.GONE);
                        showWeb(false);
                        CookieManager.getInstance().flush();
                        warmedAt = System.currentTimeMillis();
                    }
                    if ("ok".equals(s)) {
                        l.done = true;
                        String json2 = o.toString();
                        // Stored under the looked-up word, not the matching candidate, so the next
                        // lookup of the same word hits the cache.
                        CACHE.put(l.word, json2);
                        render(json2);
                    } else if ("none".equals(s) && pass < 2) {
                        // Give the page one more beat to finish rendering.
                        h.postDelayed(() -> extract(pass + 1, false), 900);
                    } else if (l.idx < l.tries.size() - 1) {
                        l.idx++;
                        load(l);
                    } else {
                        // No definitions for any form: not found, no retry button.
                        l.done = true;
                        if (watchdog[0] != null) h.removeCallbacks(watchdog[0]);
                        showStatus(false, L.t("meaning_none"), false);
                    }
                });
            }

            // render JSON result rows + related-words chip strip
            void render(String json) {
                // Rendering ends the lookup, so its watchdog must not later put the error over the
                // results.
                if (watchdog[0] != null) h.removeCallbacks(watchdog[0]);
                results.removeAllViews();
                StringBuilder plain = new StringBuilder();
                try {
                    JSONObject res = new JSONObject(json);
                    JSONArray es = res.optJSONArray("e");
                    int n = es == null ? 0 : es.length();
                    List<View> hidden = new ArrayList<>();
                    // Rows from index 6 on start hidden. For 10 entries, 6 show and a "more"
                    // button reveals the other 4.
                    for (int i = 0; i < n; i++) {
                        // entry appends every row's text, hidden ones included, so copy always
                        // gets the full result.
                        View row = entry(es.getJSONObject(i), plain);
                        results.addView(row);
                        if (i >= 6) { row.setVisibility(View.GONE); hidden.add(row); }
                    }
                    if (!hidden.isEmpty()) {
                        final TextView more = Ui.button(act, p,
                                L.f("meaning_more", hidden.size()),
                                R.drawable.ic_expand_more, false, null);
                        more.setOnClickListener(v -> {
                            for (View hv : hidden) hv.setVisibility(View.VISIBLE);
                            more.setVisibility(View.GONE);
                        });
                        results.addView(more, Ui.lpm(act, MATCH_PARENT, WRAP_CONTENT, 0, 6, 0, 6));
                    }
                    JSONArray rel = res.optJSONArray("r");
                    if (rel != null && rel.length() > 0) {
                        TextView rt = Ui.text(act, L.t("meaning_related"), 14, p.text, true);
                        rt.setPadding(Ui.dp(act, 2), Ui.dp(act, 14), Ui.dp(act, 2), Ui.dp(act, 6));
                        results.addView(rt);
                        HorizontalScrollView hs = new HorizontalScrollView(act);
                        hs.setHorizontalScrollBarEnabled(false);
                        LinearLayout chips = Ui.hbox(act);
                        for (int i = 0; i < rel.length(); i++) {
                            String wdr = rel.getString(i);
                            // A chip cleans its text and looks it up, pushing the current word
                            // onto the back stack.
                            chips.addView(Ui.chip(act, p, wdr, false,
                                    v -> lookup(MeaningSheet.clean(wdr), true)),
                                    Ui.lpm(act, WRAP_CONTENT, WRAP_CONTENT, 3, 0, 3, 0));
                        }
                        hs.addView(chips);
                        results.addView(hs);
                    }
                } catch (Exception ignore) { }
                text[0] = plain.toString().trim();
                ovTop.setVisibility(View.GONE);
                sv.setVisibility(View.VISIBLE);
                sv.scrollTo(0, 0);
            }

            // single result entry + accumulates plain text for copy
            View entry(JSONObject e, StringBuilder sb) {
                LinearLayout row = Ui.vbox(act);
                row.setBackground(Ui.round(p.surface2, Ui.dp(act, 14)));
                row.setPadding(Ui.dp(act, 14), Ui.dp(act, 10), Ui.dp(act, 14), Ui.dp(act, 10));
                LinearLayout top = Ui.hbox(act);
                top.setGravity(Gravity.CENTER_VERTICAL);
                String w = e.optString("w"), ty = e.optString("t");
                TextView wt = Ui.text(act, w, 18, p.primary, true);
                wt.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
                top.addView(wt, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                if (!ty.isEmpty()) top.addView(Ui.badge(act, p, ty));
                row.addView(top);
                // Plain-text form: the word, " (type)" when present, one "• " line per definition,
                // then a blank line between entries.
                sb.append(w).append(ty.isEmpty() ? "" : " (" + ty + ")").append('\n');
                JSONArray defs = e.optJSONArray("d");
                if (defs != null) {
                    for (int i = 0; i < defs.length(); i++) {
                        String d = defs.optString(i);
                        TextView dt = Ui.text(act, "•  " + d, 15.5f, p.text, false);
                        dt.setLineSpacing(0, 1.3f);
                        dt.setTextIsSelectable(true);
                        dt.setPadding(0, Ui.dp(act, 4), 0, 0);
                        row.addView(dt);
                        sb.append("• ").append(d).append('\n');
                    }
                }
                sb.append('\n');
                row.setLayoutParams(Ui.lpm(act, MATCH_PARENT, WRAP_CONTENT, 0, 4, 0, 4));
                return row;
            }
        }
        final Controller ctl = new Controller();

        wv.setWebViewClient(new WebViewClient() {
            // Every finished site page schedules a probe 250 ms later; about:blank and other hosts
            // do not. extract itself ignores pages once the lookup is done.
            @Override public void onPageFinished(WebView view, String url) {
                if (url != null && url.contains("almaany.com"))
                    h.postDelayed(() -> ctl.extract(0, false), 250);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest r,
                                                  WebResourceError err) {
                // Only a main-frame error outside a challenge shows retry; failed subresources are
                // ignored.
                if (r.isForMainFrame() && cur[0] != null && !cur[0].challenge)
                    ctl.showStatus(false, L.t("meaning_err"), true);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                String host = r.getUrl().getHost();
                if (r.hasGesture()) Haptic.tap(view.getContext());
                // A URL without a host is never loaded.
                if (host == null) return true;
                if (host.endsWith("almaany.com")) {
                    String path = r.getUrl().getPath();
                    // While the full site is shown, a link to another word is
                    // looked up in the sheet.
                    if (wv.getAlpha() >= 1f && path != null
                            && path.startsWith("/ar/dict/ar-ar/") && cur[0] != null
                            && !cur[0].challenge) {
                        List<String> segs = r.getUrl().getPathSegments();
                        if (segs.size() >= 4) {
                            // Index 3 is the word in "/ar/dict/ar-ar/<word>/", which is cleaned
                            // and looked up in the sheet.
                            ctl.lookup(MeaningSheet.clean(segs.get(3)), true);
                            return true;
                        }
                    }
                    return false;
                }
                // Other site pages load normally (false), the challenge host is allowed, and every
                // other host is blocked.
                return !host.endsWith("cloudflare.com");
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest r) {
                if (adHost(r.getUrl().getHost()))
                    return new WebResourceResponse("text/plain", "utf-8",
                            new ByteArrayInputStream(new byte[0]));
                return null;
            }
        });

        // Dropping the cache entry makes the lookup go back to the network instead of serving a
        // stored result.
        retry.setOnClickListener(v -> {
            Lookup l = cur[0];
            if (l != null) {
                CACHE.remove(l.word);
                ctl.lookup(l.word, false);
            }
        });
        back.setOnClickListener(v -> {
            if (!backStack.isEmpty()) {
                String w = backStack.remove(backStack.size() - 1);
                cur[0] = null;
                ctl.lookup(w, false);
            }
        });
        // Nothing is copied before a result renders. The clip gets the source line after a blank
        // line and a dash.
        copy.setOnClickListener(v -> {
            String t = text[0];
            if (t.isEmpty()) return;
            ClipboardManager cb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cb != null) cb.setPrimaryClip(ClipData.newPlainText("meaning",
                    t + "\n\n— " + L.t("meaning_src")));
            Ui.toast(act, L.t("copied"));
        });
        find.setOnClickListener(v -> {
            // The lookup is read before dismiss, because the dismiss listener sets cur to null.
            Lookup l = cur[0];
            dlg.dismiss();
            if (search != null && l != null) search.search(l.word);
        });
        open.setOnClickListener(v -> {
            // Showing the site: when the WebView holds no site page, for example about:blank after
            // a cache hit, the current word's page is loaded.
            if (wv.getAlpha() < 1f) {
                ctl.showWeb(true);
                Lookup l = cur[0];
                String url = wv.getUrl();
                if (url == null || !url.contains("almaany.com"))
                    if (l != null) wv.loadUrl(BASE + Uri.encode(l.word) + "/");
            } else {
                // Hiding the site returns to the results if any rendered, otherwise to the status
                // layer with its last message.
                ctl.showWeb(false);
                if (!text[0].isEmpty()) { sv.setVisibility(View.VISIBLE); ovTop.setVisibility(View.GONE); }
                else ovTop.setVisibility(View.VISIBLE);
            }
        });

        dlg.setContentView(root);
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window background lets the root's rounded background show, with the
            // sheet pinned to the bottom and inset by 8 dp.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.getDecorView().setPadding(Ui.dp(act, 8), 0, Ui.dp(act, 8), Ui.dp(act, 8));
        }
        // The handler belongs to this sheet only, so clearing it cancels every pending probe and
        // watchdog. cur is set to null before the WebView is destroyed, so a script callback
        // arriving late returns early.
        dlg.setOnDismissListener(d -> {
            if (watchdog[0] != null) h.removeCallbacks(watchdog[0]);
            h.removeCallbacksAndMessages(null);
            cur[0] = null;
            wv.stopLoading();
            wv.destroy();
            if (onClose != null) onClose.run();
        });
        dlg.show();

        // The first lookup starts after the dialog is shown and pushes nothing onto the back
        // stack.
        ctl.lookup(cleaned, false);
    }
}
