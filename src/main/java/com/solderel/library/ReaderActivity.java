/*
 * Shows one page of a library book inside a WebView, using its own HTML template, and moves
 * between pages, indexes and jump targets. go and load fetch and parse a page off the main thread,
 * and a sequence number drops stale results. render writes the page into the WebView and records
 * history, bookmarks and reading position. When a page finishes loading in translation mode, an
 * injected script supplies the article text, and the translation replaces the article in place;
 * pageGen voids callbacks left over from older pages. ReaderWeb rebuilds the text-selection menu
 * and routes the reader's own items to onSelectionAction.
 */
package com.solderel.library;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReaderActivity extends BaseActivity {

    /**
     * Library resolved from the opening URL. onCreate finishes the activity when it is null, so
     * later methods use it without a null check.
     */
    private Lib lib;
    /**
     * Page currently shown, null until the first load succeeds. Most actions return early on null,
     * and load shows a full-screen overlay instead of the thin bar while it is null.
     */
    private Parse.Page cur;
    private String initialTitle;

    /**
     * URLs to return to on back: go pushes the current URL before leaving it and onBackPressed
     * pops it. next and prev call load directly, so turning pages never grows this stack.
     */
    private final ArrayDeque<String> back = new ArrayDeque<>();
    /**
     * Incremented by each load; a result whose captured number no longer matches was superseded
     * and is dropped. Example: load A takes 1 and load B takes 2, so when A finishes with 1 it is
     * ignored.
     */
    private int loadSeq = 0;

    // WebView content: header + page content (+ translation sections when in translation mode)
    private ReaderWeb web;
    private FrameLayout stage;
    private ProgressBar topProgress;
    /**
     * Full-screen loading or error view over the WebView, shown only while there is no current
     * page.
     */
    private View overlay;

    // Translation state
    private boolean urdu;
    /**
     * Generation of the page text. newGen and a language change bump it, and each translation
     * callback compares it with the value it captured before painting.
     */
    private int pageGen = 0;
    /**
     * Running translation; it is cancelled before a new one starts, on a page change and on
     * destroy.
     */
    private UrduTranslator.Task trTask;
    private String trText; // translated text currently shown, for the copy action

    private LinearLayout findBar;
    private TextView findCount;
    private ImageView trBtn;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The URL comes from the router extra, falling back to the intent's data URI when the
        // extra is absent.
        String url = getIntent().getStringExtra(Router.EXTRA_URL);
        if (url == null && getIntent().getData() != null) {
            url = getIntent().getDataString();
        }
        lib = Lib.of(url);
        // No library matches the URL, so there is nothing to show.
        if (lib == null) { finish(); return; }

        initialTitle = getIntent().getStringExtra(Router.EXTRA_TITLE);
        String t = initialTitle == null ? L.t("reader") : initialTitle;
        setTitles(t, "");

        // Translation mode and target language come from the saved settings.
        urdu = S.urduMode();
        // The target is set before any page loads, because onPageReady may start a translation as
        // soon as the first page finishes.
        UrduTranslator.setTarget(S.trLang());

        trBtn = addAction(R.drawable.ic_translate, v -> chooseTr());
        trBtn.setContentDescription(L.t("tr_urdu"));
        trBtn.setOnLongClickListener(v -> {
            Ui.toast(this, L.t("tr_urdu"));
            return true;
        });
        // Colours the translate button for the saved mode.
        tintTr();

        saveBtn = addAction(R.drawable.ic_bookmark_border, v -> toggleBookmark());
        addAction(R.drawable.ic_format_size, v -> showReadingSettings());
        ImageView more = addAction(R.drawable.ic_more_vert, null);
        more.setOnClickListener(v -> showMore(more));

        // The body must exist before go, since load adds its overlay to stage and render writes
        // into web, pageLabel and saveBtn.
        buildBody();
        if (S.keepScreenOn()) getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        go(url, false);
    }

    private ImageView btnPrev, btnNext;
    private TextView pageLabel;
    private ImageView saveBtn;

    /**
     * Builds, top to bottom in one vertical box, the hidden find bar, the stage holding the
     * WebView and its progress bar, and the bottom navigation bar, then hands the box to
     * showContent.
     */
    private void buildBody() {
        LinearLayout root = Ui.vbox(this);

        // find bar
        findBar = Ui.hbox(this);
        findBar.setBackgroundColor(P.surface);
        findBar.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
        EditText findInput = Ui.input(this, P, L.t("find_hint"));
        findCount = Ui.text(this, "", 12.5f, P.text2, false);
        findCount.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        findInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Each keystroke restarts the WebView's asynchronous search; the match count
                // arrives in the find listener set below.
                web.findAllAsync(s.toString());
            }
        });
        findBar.addView(findInput, Ui.lp(0, -2, 1f));
        findBar.addView(findCount);
        findBar.addView(Ui.iconButton(this, R.drawable.ic_expand_less, P.text2,
                P.primarySoft, v -> web.findNext(false)));
        findBar.addView(Ui.iconButton(this, R.drawable.ic_expand_more, P.text2,
                P.primarySoft, v -> web.findNext(true)));
        findBar.addView(Ui.iconButton(this, R.drawable.ic_close, P.text2,
                P.primarySoft, v -> closeFind()));
        findBar.setVisibility(View.GONE);
        // The input is kept in the bar's tag so showFind can focus it without a separate field.
        findBar.setTag(findInput);
        root.addView(findBar);

        // webview content
        stage = new FrameLayout(this);
        web = new ReaderWeb(this);
        // The WebView background uses the reader palette's background, so no other colour shows
        // before the page paints.
        web.setBackgroundColor(Color.parseColor(Palette.reader(this)[0]));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); // needed for translation injection
        s.setDomStorageEnabled(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // Text zoom stays at 100 so only the --fs CSS variable controls the font size.
        s.setTextZoom(100);
        s.setAllowFileAccess(false);
        s.setUserAgentString(Net.UA);
        web.setFindListener((idx, total, done) -> {
            // idx is zero-based, so the first of 5 matches reads 1/5; when nothing matches it
            // reads 0.
            findCount.setText(total == 0 ? "0" : (idx + 1) + "/" + total);
        });
        web.setWebViewClient(new WebViewClient() {
            // Both overloads go through onLink, which always returns true, so the WebView never
            // navigates away from the generated page by itself.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return onLink(r.getUrl().toString());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return onLink(url);
            }
            // Serve bundled fonts from the assets (with ACAO:*) for the injected @font-face rules.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return intercept(r.getUrl().toString());
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Every loadDataWithBaseURL ends here, including rerender's reloads, and this is
                // what starts translation on a newly shown page.
                onPageReady();
            }
        });
        // The reader's own selection-menu actions are handled by onSelectionAction.
        web.selection = this::onSelectionAction;
        // Warm up the meaning sheet shortly after opening.
        web.postDelayed(() -> MeaningSheet.warmUp(this), 1500);
        // left/right swipe to move between pages
        final GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Swipes are ignored when disabled in settings, before any page is shown, or when
                // the start event is missing.
                if (e1 == null || e2 == null || !S.swipe() || cur == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // A fling counts only when it travels more than 90 dp, is more than 2.2 times
                // wider than tall, and moves faster than 600 px per second. For example, dx 300
                // with dy 100 passes the ratio test (300 > 220), while dy 150 gives 330 and fails.
                if (Math.abs(dx) > Ui.dp(ReaderActivity.this, 90)
                        && Math.abs(dx) > Math.abs(dy) * 2.2f
                        && Math.abs(vx) > 600) {
                    boolean swipeRight = dx > 0;
                    // Paging follows reading direction. In a right-to-left UI a right swipe goes
                    // to the next page; in left-to-right a left swipe does.
                    boolean nextIsRight = L.rtl();
                    if (swipeRight == nextIsRight) next(); else prev();
                    return true;
                }
                return false;
            }
        });
        // Returning false passes every touch on to the WebView, so scrolling and text selection
        // keep working alongside swipe detection.
        web.setOnTouchListener((v, e) -> { gd.onTouchEvent(e); return false; });

        stage.addView(web, new FrameLayout.LayoutParams(-1, -1));
        // thin indeterminate bar pinned over the content (light, non-blocking)
        topProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        topProgress.setIndeterminate(true);
        topProgress.setIndeterminateTintList(ColorStateList.valueOf(P.primary));
        topProgress.setVisibility(View.GONE);
        stage.addView(topProgress, new FrameLayout.LayoutParams(-1, Ui.dp(this, 4), Gravity.TOP));

        root.addView(stage, Ui.lp(-1, 0, 1));

        // bottom bar
        LinearLayout bar = Ui.hbox(this);
        bar.setBackgroundColor(P.surface);
        bar.setPadding(Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4));
        bar.setElevation(Ui.dp(this, 8));

        btnPrev = Ui.iconButton(this, Ui.backIcon(), P.primary, P.primarySoft,
                v -> prev());
        btnPrev.setOnLongClickListener(v -> {
            // Long press jumps to the book's first page and pushes the current one, so back
            // returns here.
            if (cur != null && cur.first != null) go(cur.first, true); return true;
        });
        btnNext = Ui.iconButton(this, Ui.fwdIcon(), P.primary, P.primarySoft,
                v -> next());
        btnNext.setOnLongClickListener(v -> {
            // Long press jumps to the last page, pushing the current one.
            if (cur != null && cur.last != null) go(cur.last, true); return true;
        });
        // Page indicator; tapping it opens the jump dialog.
        pageLabel = Ui.text(this, "", 14f, P.text, true);
        pageLabel.setGravity(Gravity.CENTER);
        pageLabel.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        Ui.clickable(pageLabel, Ui.round(P.surface2, Ui.dp(this, 50)), P.primarySoft, v -> showJump());
        ImageView fehrest = Ui.iconButton(this, R.drawable.ic_toc, P.text2, P.primarySoft,
                v -> openIndex());
        ImageView book = Ui.iconButton(this, R.drawable.ic_info, P.text2, P.primarySoft,
                v -> openBook());

        bar.addView(btnPrev);
        bar.addView(fehrest);
        bar.addView(pageLabel,
                Ui.lpm(this, 0, -2, 6, 0, 6, 0));
        pageLabel.setSingleLine(true);
        pageLabel.setEllipsize(TextUtils.TruncateAt.END);
        ((LinearLayout.LayoutParams) pageLabel.getLayoutParams()).weight = 1f;
        bar.addView(book);
        bar.addView(btnNext);
        root.addView(bar);

        showContent(root);
    }

    private WebResourceResponse intercept(String url) {
        // Only the local asset host is served here; any other request returns null and the WebView
        // loads it normally.
        if (!url.startsWith("https://appassets.local/")) return null;
        try {
            // 24 is the length of the asset prefix, so a URL ending in fonts/naskh.ttf opens the
            // asset fonts/naskh.ttf.
            InputStream in = getAssets().open(url.substring(24));
            Map<String, String> headers = new HashMap<>();
            // The CORS header lets the font load into a page whose base URL is the remote page
            // URL. The cache header keeps it for 31536000 seconds, which is 365 days.
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "max-age=31536000");
            // Every intercepted response is labelled font/ttf, so only font files are served under
            // this host.
            return new WebResourceResponse("font/ttf", null, 200, "OK", headers, in);
        } catch (Exception e) {
            // A missing asset returns null, leaving the request to the WebView's default handling.
            return null;
        }
    }

    private boolean onLink(String url) {
        Haptic.tap(this);
        // in-page actions from the translation banner
        if (url != null && url.startsWith(ACT)) {
            String action = url.substring(ACT.length());
            if (action.startsWith("ar")) {
                if (urdu) toggleUrdu();
            } else if (action.startsWith("retry")) {
                startUrdu(true);
            }
            return true;
        }
        // Other local asset links are swallowed. An external link stays in the reader only when it
        // belongs to a known library and has at least two path segments with a numeric first one,
        // such as 12 and 3. Anything else goes through the router.
        if (url != null && !url.startsWith("https://appassets.local")) {
            Lib target = Lib.of(url);
            List<String> segments = Parse.segments(url);
            if (target != null && segments.size() >= 2 && Parse.isNum(segments.get(0))) go(url, true);
            else Router.open(this, url, null);
        }
        return true;
    }

    // ---- loading & nav ----
    void go(String url, boolean push) {
        // Only pushes when there is a current page, so the first load leaves the back stack empty.
        if (push && cur != null) back.push(cur.url);
        load(url, false);
    }

    private boolean meaningOpen = false;
    private String loadingUrl;

    /** Loads a page in the background; a newer load makes older results void. */
    private void load(String url, boolean fresh) {
        loadingUrl = url;
        // Captured per call so the callbacks below can tell whether a later load has started.
        final int seq = ++loadSeq;
        // Any previous overlay, such as an error view, is removed before the new request.
        if (overlay != null) {
            stage.removeView(overlay);
            overlay = null;
        }
        // With nothing on screen yet, a full loading view covers the stage. Otherwise the old page
        // stays visible under the thin top bar.
        if (cur == null) {
            overlay = loadingView(this, P, L.t("opening_page"));
            overlay.setBackgroundColor(P.bg);
            stage.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        } else {
            topProgress.setVisibility(View.VISIBLE);
        }
        Async.run(this, () -> {
            // A fresh load passes false here, the same value the empty-copy refetch below uses to
            // go to the network; a normal load may use a cached copy.
            Net.Resp resp = Net.get(url, !fresh);
            // Parsing also runs in the background, so only the finished page reaches the
            // main-thread callback.
            Parse.Page page = Parse.page(resp.body, url);
            // an empty cached copy is fetched again from the network
            if (resp.fromCache && page.contentHtml.trim().isEmpty()) {
                return Parse.page(Net.get(url, false).body, url);
            }
            return page;
        }, page -> {
            // Superseded loads are discarded, so a slow earlier request cannot replace a newer
            // page.
            if (seq != loadSeq) return;
            topProgress.setVisibility(View.GONE);
            if (overlay != null) {
                stage.removeView(overlay);
                overlay = null;
            }
            // The cover and bar are cleared before render so the new page shows uncovered.
            cur = page;
            render();
        }, e -> {
            if (seq != loadSeq) return;
            topProgress.setVisibility(View.GONE);
            // When the first page fails there is nothing to show, so a full error view replaces
            // the overlay; its retry reloads the same URL as a fresh load. Later failures keep the
            // current page and only toast.
            if (cur == null) {
                if (overlay != null) stage.removeView(overlay);
                overlay = stateView(this, P, R.drawable.ic_cloud_off, L.t("open_failed"), Net.friendlyError(e),
                        L.t("retry"), () -> load(url, true));
                overlay.setBackgroundColor(P.bg);
                stage.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
                return;
            }
            Ui.toast(this, Net.friendlyError(e));
        });
    }

    @Override
    public void onBackPressed() {
        // An open find bar takes the back press first, then the back stack, and only then the
        // default behaviour.
        if (findBar.getVisibility() == View.VISIBLE) { closeFind(); return; }
        // Back loads the popped URL without pushing, so repeated presses walk the stack down.
        if (!back.isEmpty()) { load(back.pop(), false); return; }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys page only when enabled and a page is shown. Down goes forward and up goes
        // back, and both are consumed so the volume does not change.
        if (S.volumeKeys() && cur != null) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { next(); return true; }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { prev(); return true; }
        }
        return super.onKeyDown(keyCode, event);
    }

    private String volText(Parse.Page p) { return L.volText(p.vol, p.volLabel); }
    private String posText(Parse.Page p) {
        // Index pages show the index label instead of volume and page.
        if (p.isFehrest) return L.t("index");
        return L.pos(p.vol, p.volLabel, p.page);
    }

    private void render() {
        // Prefers the parsed book name, then the title passed in, then an empty string.
        String title = cur.bookName.isEmpty() ? (initialTitle == null ? "" : initialTitle) : cur.bookName;
        setTitles(title, cur.author);
        pageLabel.setText(posText(cur));
        // Unavailable directions are dimmed to 35% rather than disabled; tapping them still toasts
        // first or last page.
        btnPrev.setAlpha(cur.prev != null ? 1f : 0.35f);
        btnNext.setAlpha(cur.next != null ? 1f : 0.35f);
        // The bookmark icon reflects whether this URL is saved.
        saveBtn.setImageResource(S.isSaved(cur.url) ? R.drawable.ic_bookmark : R.drawable.ic_bookmark_border);
        if (fab != null) fab.show();

        newGen(); // the page text changed: any translation of the old one is void
        // The page URL is the base URL, so relative links in the content resolve.
        web.loadDataWithBaseURL(cur.url, html(cur), "text/html", "utf-8", null);

        // Index pages are not stored as last read, in history, or as book position. The position
        // key joins library id and book id, such as 2:415, so each book in each library keeps one
        // position.
        if (!cur.isFehrest) {
            Store.Item me = new Store.Item("page", cur.url, title, posText(cur))
                    .pos(cur.vol, cur.volLabel, cur.page);
            S.setLastRead(me);
            S.addHistory(me);
            // shared per-book position
            if (cur.bookId != null)
                S.setBookPos(lib.id + ":" + cur.bookId, cur.url, cur.vol, cur.volLabel, cur.page);
        }
        // Prefetching fetches the next page in the background when it is not already cached;
        // failures are ignored.
        if (S.prefetch() && cur.next != null) {
            final String n = cur.next;
            Async.bg(() -> { if (Net.cached(n) == null) { try { Net.get(n, true); } catch (Exception ignored) {} } });
        }
    }

    // ---- HTML generation (reader's own template) ----
    private String css() {
        // Palette.reader yields at least six colours, used by index: background, text, accent,
        // muted, selection and card. accent and selBg later get a two-digit alpha suffix, such as
        // accent plus 40, so those rules take effect only for six-digit hex colours.
        String[] rc = Palette.reader(this);
        String bg = rc[0], fg = rc[1], accent = rc[2], muted = rc[3], selBg = rc[4], card = rc[5];
        // Face 1 puts Amiri first and 2 uses the system sans-serif. Any other value, including 0,
        // puts Naskh first.
        int face = S.fontFace();
        String ff = face == 1 ? "'Amiri','Naskh',serif"
                : face == 2 ? "sans-serif" : "'Naskh','Amiri',serif";
        // Two listed background colours select the first gold shade for the KalamateKhas class;
        // every other background gets the second.
        String gold = (rc[0].equals("#0C1624") || rc[0].equals("#000000")) ? "#E0B454" : "#9A6B16";
        // Page and translation sizes go through --fs and --lh, so applyLiveStyle can change them
        // without rebuilding this sheet. Face, colours and alignment are baked in and need a
        // rerender.
        return ""
                + "@font-face{font-family:'Naskh';src:url('https://appassets.local/fonts/naskh.ttf')}"
                + "@font-face{font-family:'Amiri';src:url('https://appassets.local/fonts/amiri.ttf')}"
                + "@font-face{font-family:'Nastaliq';src:url('https://appassets.local/fonts/nastaliq.ttf')}"
                // Translation sections (injected in translation mode); the body
                // takes its font and direction from the target language.
                + "#trbar{font-family:'Naskh',sans-serif;font-size:13px;line-height:1.6;"
                + "background:" + card + ";border:1px solid " + accent + "40;border-radius:14px;"
                + "padding:9px 12px;margin:4px 0 16px;text-align:right}"
                + "#trbar .tb{display:flex;align-items:center;justify-content:space-between;gap:8px}"
                + "#trbar .tl{color:" + accent + ";font-weight:bold}"
                + "#trbar a{color:" + bg + "!important;background:" + accent + ";text-decoration:none;"
                + "border-radius:20px;padding:3px 13px;font-size:12px;white-space:nowrap}"
                + "#trbar .tn{color:" + muted + ";font-size:11.5px;margin-top:3px}"
                + "#trbar .spin{display:inline-block;width:11px;height:11px;border:2px solid "
                + accent + ";border-top-color:transparent;border-radius:50%;animation:trr .8s linear infinite;"
                + "vertical-align:-1px;margin-inline-end:7px}"
                + "@keyframes trr{to{transform:rotate(360deg)}}"
                + "#ur.en{font-family:'Noto Serif','Georgia',serif;font-size:calc(var(--fs) * .8);"
                + "line-height:calc(var(--lh) - .15);direction:ltr;text-align:"
                + (S.justify() ? "justify" : "left") + ";hyphens:auto}"
                + "#ur.ur{font-family:'Nastaliq','Naskh',serif;font-size:calc(var(--fs) * .9);"
                + "line-height:calc(var(--lh) + .55);direction:rtl;text-align:"
                + (S.justify() ? "justify" : "right") + "}"
                + "#trbar{direction:" + (L.rtl() ? "rtl" : "ltr") + "}"
                + "#ur p{margin:0 0 .75em}"
                + "#ur .caret{display:inline-block;width:.45em;height:1em;background:" + accent
                + ";opacity:.6;border-radius:2px;animation:trb 1s infinite}"
                + "@keyframes trb{50%{opacity:0}}"
                + "#ur .sk{height:13px;border-radius:7px;margin:18px 0;background:linear-gradient("
                + "90deg," + card + " 25%," + selBg + "88 50%," + card + " 75%);"
                + "background-size:200% 100%;animation:trs 1.3s infinite linear}"
                + "@keyframes trs{from{background-position:200% 0}to{background-position:-200% 0}}"
                // Page content
                + ":root{--fs:" + S.fontSize() + "px;--lh:" + S.lineHeight() + "}"
                + "html,body{margin:0;background:" + bg + ";color:" + fg + "}"
                + "body{font-family:" + ff + ";font-size:var(--fs);line-height:var(--lh);"
                + "direction:rtl;text-align:" + (S.justify() ? "justify" : "right") + ";"
                + "padding:14px 18px 48px;word-wrap:break-word;-webkit-tap-highlight-color:transparent;"
                + "-webkit-text-size-adjust:100%}"
                + ".hd{font-family:'Naskh',sans-serif;font-size:13px;line-height:1.6;color:" + muted + ";"
                + "display:flex;justify-content:space-between;gap:10px;border-bottom:1px solid " + card + ";"
                + "padding:2px 0 10px;margin-bottom:16px}"
                + ".hd b{color:" + accent + ";font-weight:bold;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}"
                + "p{margin:0 0 .75em}"
                + "*{color:inherit}"
                + ".Aye,.Aye *{color:" + accent + "!important;font-weight:bold}"
                + ".KalamateKhas,.KalamateKhas *{color:" + gold + "!important}"
                + ".KalamateKhas2{color:" + accent + "!important;font-weight:bold;text-align:center;font-size:1.08em}"
                + ".hilight{background:" + selBg + "!important;color:inherit!important;border-radius:4px;padding:0 2px}"
                + "a{color:" + accent + "!important;text-decoration:none}"
                + "img{max-width:100%;height:auto}table{max-width:100%!important;border-collapse:collapse}"
                + "font{color:inherit!important}"
                + "hr{border:0;border-top:1px solid " + card + "}"
                + ".ft{text-align:center;color:" + muted + ";font-family:'Naskh',sans-serif;font-size:13px;margin-top:28px}"
                + ".ft span{background:" + card + ";border-radius:30px;padding:4px 14px}"
                // Index and cover pages
                + ".toc a{display:flex;justify-content:space-between;align-items:center;gap:10px;padding:11px 14px;"
                + "margin:7px 0;background:" + card + ";border-radius:14px;color:" + fg
                + "!important;font-size:.9em;line-height:1.6}"
                + ".toc a.sub{margin-right:20px;font-size:.84em}"
                + ".toc .pg{color:" + muted + ";font-size:.8em;white-space:nowrap;font-family:'Naskh',sans-serif}"
                + ".cover h1{font-family:'Amiri',serif;text-align:center;color:" + accent
                + ";font-size:1.5em;line-height:1.7}"
                + ".cover .row{display:flex;gap:10px;border-bottom:1px solid " + card + ";padding:8px 0;font-size:.85em}"
                + ".cover .row b{min-width:34%;color:" + muted + ";font-weight:normal}"
                ;
    }

    private String html(Parse.Page p) {
        // Capacity is the content length plus 4096 for the template around it.
        StringBuilder sb = new StringBuilder(p.contentHtml.length() + 4096);
        sb.append("<!DOCTYPE html><html dir=\"rtl\" lang=\"ar\"><head>")
          .append("<meta charset=\"utf-8\">")
          .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1\">")
          .append("<style>").append(css()).append("</style></head><body>");
        // Header strip with book name and position. Every parsed string is escaped except the
        // article HTML itself.
        sb.append("<div class=\"hd\"><b>").append(esc(p.bookName)).append("</b>")
          .append("<span>").append(esc(posText(p))).append("</span></div>");

        // An index page with entries becomes a list of links. fehrestPages is read at the same
        // index, so it must have at least as many entries as fehrest. An empty page string omits
        // the page badge, and selected entries get the indented sub class.
        if (p.isFehrest && !p.fehrest.isEmpty()) {
            sb.append("<div class=\"toc\">");
            for (int i = 0; i < p.fehrest.size(); i++) {
                Parse.Link l = p.fehrest.get(i);
                String pr = p.fehrestPages.get(i);
                sb.append("<a href=\"").append(esc(l.url)).append("\"")
                  .append(l.selected ? " class=\"sub\"" : "").append(">")
                  .append("<span>").append(esc(l.label)).append("</span>")
                  .append(pr.isEmpty() ? "" : "<span class=\"pg\">" + esc(L.f("page_short", pr)) + "</span>")
                  .append("</a>");
            }
            sb.append("</div>");
        } else if (p.coverTitle != null) {
            sb.append("<div class=\"cover\">")
              .append("<h1>").append(esc(p.coverTitle)).append("</h1>");
            if (p.coverAuthorLine != null)
                sb.append("<div class=\"row\"><b>" + esc(L.t("author")) + "</b><span>").append(esc(p.coverAuthorLine)).append("</span></div>");
            for (String[] kv : p.meta)
                sb.append("<div class=\"row\"><b>").append(esc(kv[0])).append("</b><span>").append(esc(kv[1])).append("</span></div>");
            sb.append("</div>");
        } else {
            // Article content goes in as parsed HTML. The UR script looks for this article
            // element, so index and cover pages, which have none, cannot be translated.
            sb.append("<article>").append(p.contentHtml).append("</article>");
        }
        // Index pages get no footer position.
        if (!p.isFehrest)
            sb.append("<div class=\"ft\"><span>").append(esc(posText(p))).append("</span></div>");

        // After the DOM loads, the first highlighted match is scrolled to the centre after a 60 ms
        // delay.
        sb.append("<script>")
          .append("document.addEventListener('DOMContentLoaded',function(){")
          .append("var h=document.querySelector('.hilight');if(h){")
          .append("setTimeout(function(){h.scrollIntoView({block:'center'});},60);}});")
          .append("</script>")
          // Translation injector, driven through evaluateJavascript: `set` shows the
          // banner and the translation in place of the article, `off` restores the
          // article, `text` returns the article's text.
          .append("<script>window.UR={")
          .append("set:function(bar,body,top,lang){var a=document.querySelector('article');if(!a)return false;")
          .append("var u=document.getElementById('ur');if(!u){u=document.createElement('section');u.id='ur';a.parentNode.insertBefore(u,a);}")
          .append("lang=lang||'ur';u.className=lang;u.lang=lang;u.dir=lang=='en'?'ltr':'rtl';")
          .append("var t=document.getElementById('trbar');if(!t){t=document.createElement('div');t.id='trbar';u.parentNode.insertBefore(t,u);}")
          .append("t.innerHTML=bar;")
          .append("if(body===null){u.style.display='none';a.style.display='';}else{u.innerHTML=body;u.style.display='';a.style.display='none';}")
          .append("if(top)window.scrollTo(0,0);return true;},")
          .append("off:function(){['ur','trbar'].forEach(function(i){var e=document.getElementById(i);if(e)e.remove();});")
          .append("var a=document.querySelector('article');if(a)a.style.display='';},")
          .append("text:function(){var a=document.querySelector('article');return a?a.innerText:'';}};")
          .append("</script>")
          .append("</body></html>");
        return sb.toString();
    }

    // ---- translation ----

    /** True unless the open library is the one with id 1; an unknown library counts as Shia. */
    boolean shiaLib() { return lib == null || lib.id != 1; }

    private void tintTr() {
        if (trBtn == null) return;
        // When translation is on, the icon and a rounded background take the tint colour; when
        // off, the icon is white over a ripple.
        trBtn.setColorFilter(urdu ? 0xFFE6AE3A : 0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        trBtn.setBackground(urdu
                ? Ui.round(0x33E6AE3A, Ui.dp(this, 22))
                : new RippleDrawable(
                        ColorStateList.valueOf(0x33FFFFFF), null, null));
    }

    /** Invalidates everything tied to the current page text, so no callback
     *  from a previous page can paint onto this one. */
    private void newGen() {
        // Called before any new page text is written. A translation callback that captured the
        // older value then finds a mismatch and stops.
        pageGen++;
        trText = null;
        if (trTask != null) { trTask.cancel(); trTask = null; }
    }

    /** Runs when a page has loaded; in translation mode the new page is translated. */
    private void onPageReady() {
        // Uses the same checks as startUrdu, so index and cover pages are skipped without a toast.
        if (urdu && cur != null && !cur.isFehrest && cur.coverTitle == null) startUrdu(false);
    }

    /** Lets the user pick a target language: "ar" turns translation off,
     *  any other choice switches the language or turns translation on. */
    private void chooseTr() {
        TrPicker.show(this, urdu, lang -> {
            if ("ar".equals(lang)) { if (urdu) toggleUrdu(); return; }   // turn off
            S.setTrLang(lang);
            UrduTranslator.setTarget(lang);
            // While translation is on, switching language cancels the running task, clears the
            // copy text and bumps pageGen so callbacks for the old language are ignored. It then
            // translates again as a user action.
            if (urdu) { if (trTask != null) { trTask.cancel(); trTask = null; } trText = null; pageGen++; startUrdu(true); }
            else toggleUrdu();
        });
    }

    private void toggleUrdu() {
        urdu = !urdu;
        S.setUrduMode(urdu); // remembered as a setting
        tintTr();
        // Turning on translates the current page at once. Turning off cancels the task, clears
        // trText and calls UR.off, which removes the banner and translation and shows the article
        // again.
        if (urdu) { Ui.toast(this, L.t("tr_on")); startUrdu(true); }
        else {
            if (trTask != null) { trTask.cancel(); trTask = null; }
            trText = null;
            web.evaluateJavascript("window.UR&&UR.off()", null);
        }
    }

    /**
     * Builds the banner HTML in one of three states: working with a spinner, failed with a retry
     * link and the reason, or finished with the language and engine name. Every state carries an
     * ar link back to the original, and both links use ACT URLs that onLink handles.
     */
    private String bar(boolean working, int engine, String err) {
        StringBuilder b = new StringBuilder();
        b.append("<div class=\"tb\"><span class=\"tl\">");
        String name = UrduTranslator.langName(UrduTranslator.target());
        if (working) b.append("<span class=\"spin\"></span>")
                .append(esc(L.f("tr_working", name)));
        else if (err != null) b.append(esc(L.t("tr_failed")));
        else b.append(esc(L.f("tr_banner", name))).append(" · ")
                .append(engine == UrduTranslator.GEMINI ? "Gemini AI" : "Google");
        b.append("</span>");
        if (err != null) b.append("<a href=\"" + ACT + "retry\">").append(esc(L.t("retry"))).append("</a>");
        b.append("<a href=\"" + ACT + "ar\">").append(esc(L.t("tr_original"))).append("</a></div>");
        if (err != null) b.append("<div class=\"tn\">").append(esc(err)).append("</div>");
        else if (working) {
            // Without a Gemini key, show how to add one.
            if (engine == 0 && S.geminiKeyEffective().isEmpty())
                b.append("<div class=\"tn\">").append(esc(L.t("tr_tip_key"))).append("</div>");
        } else b.append("<div class=\"tn\">").append(esc(L.t("tr_note"))).append("</div>");
        return b.toString();
    }

    /**
     * Calls UR.set with the banner and body quoted as JavaScript string literals by
     * JSONObject.quote. A null body is sent as null, which hides the translation section and shows
     * the article. keepAt becomes the scroll-to-top flag, and the window.UR guard makes the call
     * do nothing when the script is absent.
     */
    private void js(String bar, String body, boolean keepAt) {
        web.evaluateJavascript("window.UR&&UR.set(" + JSONObject.quote(bar)
                + "," + (body == null ? "null" : JSONObject.quote(body))
                + "," + keepAt + ",'" + UrduTranslator.target() + "')", null);
    }

    /**
     * Prefix of in-page action links. It sits on the local asset host, so onLink matches it before
     * the asset-host check and any library lookup.
     */
    private static final String ACT = "https://appassets.local/action/";

    /** Translates the article and shows the translation in its place. A page
     *  that isn't translatable says so when the user asked for it. */
    private void startUrdu(boolean userAction) {
        if (cur == null) return;
        // The index page and the cover are not translated.
        if (cur.isFehrest || cur.coverTitle != null) {
            // Only a user action gets the toast; the automatic call after a page loads stays
            // silent.
            if (userAction) Ui.toast(this, L.t("tr_not_here"));
            return;
        }
        // The generation is captured before the asynchronous text read, so a page change during
        // the read voids the result.
        final int gen = pageGen;
        if (trTask != null) { trTask.cancel(); trTask = null; }
        // UR.text() reads the article as currently rendered.
        web.evaluateJavascript("window.UR?UR.text():''", raw -> {
            // Dropped if the page changed or translation was switched off while the script ran.
            if (gen != pageGen || !urdu) return;
            String text = "";
            // evaluateJavascript returns a JSON-encoded value; wrapping it in brackets and reading
            // item 0 decodes it, so the raw "a\nb" becomes a, a newline, then b. Any parse failure
            // leaves the text empty.
            try { text = new JSONArray("[" + raw + "]").getString(0); } catch (Exception ignored) {}
            // With no article text there is nothing to translate; only a user action is told.
            if (text.trim().isEmpty()) { if (userAction) Ui.toast(this, L.t("tr_not_here")); return; }

            // The lookup also takes whether a key is configured. A hit holds the engine number at
            // index 0 and the text at index 1, and is shown at once without starting a task.
            String[] hit = UrduTranslator.cached(this, text, !S.geminiKeyEffective().isEmpty());
            if (hit != null) {
                trText = hit[1];
                js(bar(false, Integer.parseInt(hit[0]), null), UrduTranslator.toHtml(hit[1], false), false);
                return;
            }

            // Four shimmering skeleton bars fill the section until the first partial result
            // arrives.
            js(bar(true, 0, null),
                    "<div class=\"sk\"></div><div class=\"sk\" style=\"width:86%\"></div>"
                            + "<div class=\"sk\"></div><div class=\"sk\" style=\"width:64%\"></div>",
                    false);
            // Each callback rechecks the captured generation and the mode before painting, and
            // done and fail clear trTask.
            trTask = UrduTranslator.translate(this, text, shiaLib(), new UrduTranslator.Listener() {
                @Override public void progress(String partial, int engine) {
                    // Each progress call repaints the whole partial text, with toHtml's second
                    // flag set, under the working banner for the reporting engine.
                    if (gen == pageGen && urdu) js(bar(true, engine, null), UrduTranslator.toHtml(partial, true), false);
                }
                @Override public void done(String full, int engine, String notice) {
                    if (gen != pageGen || !urdu) return;
                    // trText is set only on completion, so showMore offers copying the translation
                    // only once it is finished.
                    trTask = null; trText = full;
                    js(bar(false, engine, null), UrduTranslator.toHtml(full, false), false);
                    // show any notice the translator reports
                    if (notice != null) Ui.toast(ReaderActivity.this, L.t(notice));
                }
                @Override public void fail(String reason) {
                    if (gen != pageGen || !urdu) return;
                    trTask = null;
                    // A failure sends a null body, so the article shows again under a banner with
                    // the reason and a retry link.
                    js(bar(false, 0, reason), null, false);
                }
            });
        });
    }

    /**
     * Escapes the characters that matter in element text and double-quoted attributes; null
     * becomes empty. Ampersand goes first so the entities added later are not escaped again, so
     * a<b becomes a&lt;b.
     */
    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void applyLiveStyle() {
        // Inline custom properties on the root element override the :root rule from css(). Font
        // size and spacing therefore change without a reload, and any shown translation stays.
        web.evaluateJavascript("document.documentElement.style.setProperty('--fs','"
                + S.fontSize() + "px');document.documentElement.style.setProperty('--lh','"
                + S.lineHeight() + "');", null);
    }

    // ---- prev/next ----
    private void next() {
        if (cur == null) return;
        // Paging uses load, not go, so page turns are not added to the back stack.
        if (cur.next != null) load(cur.next, false);
        else Ui.toast(this, L.t("last_page"));
    }
    private void prev() {
        if (cur == null) return;
        if (cur.prev != null) load(cur.prev, false);
        else Ui.toast(this, L.t("first_page"));
    }
    private void openIndex() {
        if (cur == null) return;
        // Opening the index pushes the current page so back returns to it.
        if (cur.index != null) go(cur.index, true);
        else Ui.toast(this, L.t("no_index"));
    }
    private void openBook() {
        // Book details need a book id; without one nothing happens.
        if (cur == null || cur.bookId == null) return;
        Intent i = new Intent(this, BookActivity.class);
        i.putExtra(Router.EXTRA_URL, lib.book(cur.bookId));
        i.putExtra(Router.EXTRA_TITLE, cur.bookName);
        startActivity(i);
    }
    private void searchInBook() {
        if (cur == null || cur.bookId == null) return;
        // The query is stored as a recent search before the in-book results open.
        Ui.prompt(this, L.f("search_in_q", cur.bookName), L.t("word_or_phrase"), null, L.t("search"), q -> {
            S.addRecentSearch(q);
            Router.open(this, lib.searchInBook(cur.bookId, q), q);
        });
    }

    // ---- misc ----
    private void toggleBookmark() {
        if (cur == null) return;
        Store.Item it = new Store.Item("page", cur.url, cur.bookName, posText(cur)).pos(cur.vol, cur.volLabel, cur.page);
        // toggleSaved returns the new state, which sets both the icon and the toast.
        boolean saved = S.toggleSaved(it);
        saveBtn.setImageResource(saved ? R.drawable.ic_bookmark : R.drawable.ic_bookmark_border);
        Ui.toast(this, L.t(saved ? "page_saved" : "page_unsaved"));
    }

    private void showFind() {
        findBar.setVisibility(View.VISIBLE);
        EditText in = (EditText) findBar.getTag();
        Ui.showKeyboard(in);
    }
    private void closeFind() {
        findBar.setVisibility(View.GONE);
        // Closing also clears the match highlights and hides the keyboard.
        web.clearMatches();
        Ui.hideKeyboard(findBar);
    }

    private String citation() {
        if (cur == null) return "";
        // Joins book name, the author when present, and the position with dashes, as in Book —
        // Author — position.
        return cur.bookName + (cur.author.isEmpty() ? "" : " — " + cur.author) + " — " + posText(cur);
    }

    private void sharePage() {
        if (cur == null) return;
        String body = cur.plainText;
        // The shared text is cut to 1500 characters plus an ellipsis.
        if (body.length() > 1500) body = body.substring(0, 1500) + "…";
        share("📖 " + citation() + "\n\n" + body + "\n\n— " + L.t("app_name") + " · Example Media");
    }

    private void share(String text) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), L.t("share")));
    }

    private void copy(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("text", text));
        Ui.toast(this, L.t("copied"));
    }

    private void showMore(View anchor) {
        PopupMenu pm = new PopupMenu(this, anchor);
        Menu m = pm.getMenu();
        // The switch below dispatches on these item ids. Every item has order 0, so they appear in
        // the order added.
        m.add(0, 12, 0, L.t("tab_home"));
        m.add(0, 10, 0, L.t("search_in_book"));
        // Translation switch, and copying the translation while one is shown.
        m.add(0, 11, 0, L.t(urdu ? "tr_show_ar" : "tr_urdu"));
        // Copying the translation is offered only while translation is on and a finished
        // translation exists.
        if (urdu && trText != null) m.add(0, 9, 0, L.t("tr_copy"));
        m.add(0, 1, 0, L.t("index"));
        m.add(0, 2, 0, L.t("m_jump"));
        m.add(0, 3, 0, L.t("m_find"));
        m.add(0, 4, 0, L.t("book_card"));
        m.add(0, 5, 0, L.t("m_copy_page"));
        m.add(0, 6, 0, L.t("m_share_page"));
        m.add(0, 7, 0, L.t("m_refresh"));
        // PDF export is offered only when the page belongs to a book.
        if (cur != null && cur.bookId != null)
            m.add(0, 8, 0, L.t("pdf_title"));
        pm.setOnMenuItemClickListener(it -> {
            Haptic.tap(this);
            switch (it.getItemId()) {
                case 1: openIndex(); break;
                case 2: showJump(); break;
                case 3: showFind(); break;
                case 4: openBook(); break;
                case 5: if (cur != null) copy(cur.plainText + "\n\n(" + citation() + ")"); break;
                case 6: sharePage(); break;
                // Refresh reloads the same URL as a fresh load.
                case 7: if (cur != null) load(cur.url, true); break;
                case 8: PdfMaker.show(this, lib, cur); break;
                case 9: if (cur != null && trText != null) copy(trText + "\n\n(" + citation() + ")"); break;
                case 10: searchInBook(); break;
                // Acts as a switch: when on it turns translation off, when off it opens the
                // language picker.
                case 11: if (urdu) toggleUrdu(); else chooseTr(); break;
                case 12: goHome(); break;
            }
            return true;
        });
        pm.show();
    }

    /** Jump to volume + page. */
    private void showJump() {
        // Jumping needs a book id, since the target URL is built from it.
        if (cur == null || cur.bookId == null) return;
        LinearLayout box = Ui.vbox(this);
        box.setPadding(Ui.dp(this, 22), Ui.dp(this, 8), Ui.dp(this, 22), 0);

        // Volume picker (skipped for single-volume books)
        Spinner vs = new Spinner(this);
        // One label per volume; a volume whose URL is 0 is the introduction. The preselected index
        // is the last volume that is flagged selected or matches the current volume, and defaults
        // to 0.
        String[] labels = new String[cur.vols.size()];
        int sel = 0;
        for (int i = 0; i < cur.vols.size(); i++) {
            Parse.Link v = cur.vols.get(i);
            labels[i] = "0".equals(v.url) ? L.t("intro") : L.f("vol_n", v.label);
            if (v.selected || v.url.equals(cur.vol)) sel = i;
        }
        // Without volumes the spinner is never added, and the current volume is reused on confirm.
        if (cur.vols.size() > 0) {
            box.addView(Ui.text(this, L.t("volume"), 13, P.text2, false));
            vs.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
            vs.setSelection(sel);
            box.addView(vs, Ui.lpm(this, -1, -2, 0, 4, 0, 12));
        }
        box.addView(Ui.text(this, L.t("page_number"), 13, P.text2, false));
        EditText page = Ui.input(this, P, L.t("example_25"));
        page.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // Prefilled with the current page and selected, so typing replaces it.
        page.setText(cur.page);
        page.selectAll();
        box.addView(page, Ui.lpm(this, -1, -2, 0, 4, 0, 0));

        Ui.dialog(this).setTitle(L.t("jump_title")).setView(box)
                .setPositiveButton(L.t("go"), (d, w) -> {
                    String p = page.getText().toString().trim();
                    // An empty field jumps to page 1.
                    if (p.isEmpty()) p = "1";
                    String v = cur.vols.isEmpty() ? cur.vol : cur.vols.get(vs.getSelectedItemPosition()).url;
                    // The target is bookId/volume/page; book 415, volume 2 and page 37 give
                    // lib.url of 415/2/37. It is pushed so back returns here.
                    go(lib.url(cur.bookId + "/" + v + "/" + p), true);
                })
                .setNegativeButton(L.t("cancel"), null).show();
        // The keyboard is requested after 200 ms, once the dialog's field can take focus.
        page.postDelayed(() -> Ui.showKeyboard(page), 200);
    }

    // ---- reading settings sheet ----
    /** Bottom-sheet reading settings (font size, font face, line spacing, theme, alignment).
     *  Size/spacing are read live via CSS variables, so they apply without re-rendering. */
    private void showReadingSettings() {
        Dialog d = new Dialog(this);
        Haptic.attach(d.getWindow());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = Ui.vbox(this);
        sheet.setBackground(Ui.round(P.surface, Ui.dp(this, 22)));
        sheet.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 20));

        sheet.addView(Ui.text(this, L.t("reading_settings"), 17, P.text, true));

        // font size with live preview
        sheet.addView(label(L.t("font_size")));
        LinearLayout row = Ui.hbox(this);
        String letter = L.en() ? "A" : "أ";
        TextView small = Ui.text(this, letter, 14, P.text2, true);
        TextView big = Ui.text(this, letter, 24, P.text2, true);
        TextView num = Ui.text(this, String.valueOf(S.fontSize()), 15, P.text, true);
        num.setGravity(Gravity.CENTER);
        SeekBar sb = new SeekBar(this);
        // The bar runs from 0 to 27 and maps to sizes 13 to 40 by adding 13, so progress 5 is 18
        // px. The listener is attached after setProgress, so setting the start value saves
        // nothing.
        sb.setMax(27); // 13..40
        sb.setProgress(S.fontSize() - 13);
        sb.setProgressTintList(ColorStateList.valueOf(P.primary));
        sb.setThumbTintList(ColorStateList.valueOf(P.primary));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Each step saves the size and pushes it to the page live.
                S.setFontSize(13 + p);
                num.setText(String.valueOf(13 + p));
                applyLiveStyle();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        row.addView(small);
        row.addView(sb, Ui.lp(0, -2, 1));
        row.addView(big);
        row.addView(num, Ui.lp(Ui.dp(this, 36), -2));
        sheet.addView(row);

        // font face
        sheet.addView(label(L.t("font_face")));
        sheet.addView(choices(new String[]{L.t("face_naskh"), L.t("face_amiri"), L.t("face_system")},
                S.fontFace(), i -> { S.setFontFace(i); rerender(); }));

        // line spacing
        sheet.addView(label(L.t("line_spacing")));
        float lh = S.lineHeight();
        // The saved spacing is grouped into three bands: below 1.8 is compact, above 2.2 is wide,
        // and anything else is normal. The stored values 1.6, 2.0 and 2.5 each map back to their
        // own chip.
        int lhIdx = lh < 1.8f ? 0 : lh > 2.2f ? 2 : 1;
        sheet.addView(choices(new String[]{L.t("ls_compact"), L.t("ls_normal"), L.t("ls_wide")},
                lhIdx, i -> { S.setLineHeight(i == 0 ? 1.6f : i == 2 ? 2.5f : 2.0f); applyLiveStyle(); }));

        // theme (reader)
        sheet.addView(label(L.t("page_color")));
        // A theme change also resets the WebView background from the new palette, because
        // buildBody set that colour outside the HTML.
        sheet.addView(choices(new String[]{L.t("th_auto"), L.t("th_white"), L.t("th_sepia"), L.t("th_dark"), L.t("th_black")},
                S.readerTheme(),
                i -> { S.setReaderTheme(i); web.setBackgroundColor(Color.parseColor(Palette.reader(this)[0])); rerender(); }));

        // justify
        sheet.addView(label(L.t("align")));
        // Index 0 is justify, 1 is start alignment.
        sheet.addView(choices(new String[]{L.t("al_justify"), L.t("al_start")},
                S.justify() ? 0 : 1,
                i -> { S.setJustify(i == 0); rerender(); }));

        d.setContentView(sheet);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window background lets the sheet's rounded corners show; the window is
            // pinned to the bottom at full width with a light dim.
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(-1, -2);
            w.getDecorView().setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), Ui.dp(this, 8));
            w.setDimAmount(0.25f);
        }
        d.show();
    }

    /** Re-render after a style/theme change (re-injects CSS via a fresh load). */
    private void rerender() {
        // Reloading drops any translation shown, so the old one is invalidated
        // and onPageReady translates the reloaded page again.
        if (cur != null) newGen();
        if (cur != null) web.loadDataWithBaseURL(cur.url, html(cur), "text/html", "utf-8", null);
    }

    private TextView label(String s) {
        TextView t = Ui.text(this, s, 13, P.text2, false);
        t.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 6));
        return t;
    }

    /** Generic single-choice pill row; calls back with chosen index. */
    private View choices(String[] opts, int selected, OnPick cb) {
        // Builds one chip per option, with the chip at selected styled as chosen.
        LinearLayout row = Ui.hbox(this);
        TextView[] chips = new TextView[opts.length];
        for (int i = 0; i < opts.length; i++) {
            TextView c = Ui.chip(this, P, opts[i], i == selected, null);
            chips[i] = c;
            final int idx = i;
            c.setOnClickListener(v -> {
                // A click restyles every chip so only the picked one looks selected, then reports
                // its index.
                for (int j = 0; j < chips.length; j++) {
                    boolean on = j == idx;
                    chips[j].setTextColor(on ? P.onPrimary : P.text);
                    chips[j].setBackground(on ? Ui.round(P.primary, Ui.dp(this, 50))
                            : Ui.round(P.surface, Ui.dp(this, 50), P.stroke, 1));
                }
                cb.pick(idx);
            });
            // Each chip gets weight 1, so all share the row equally.
            row.addView(c, Ui.lpm(this, 0, -2, 3, 0, 3, 0));
            ((LinearLayout.LayoutParams) c.getLayoutParams()).weight = 1;
        }
        return row;
    }
    interface OnPick { void pick(int idx); }

    private void showMeaning(String word) {
        // Prevents stacked sheets: the flag is set here and cleared only by the sheet's dismiss
        // callback.
        if (meaningOpen) return;
        meaningOpen = true;
        MeaningSheet.show(this, word, q -> {
            S.addRecentSearch(q);
            Router.open(this, lib.search(q), q);
        }, () -> meaningOpen = false);
    }

    /** Runs one of the reader's selection-menu actions on the selected text. */
    private void onSelectionAction(int id, ActionMode mode) {
        // The selection is read from the page by script, and the JSON-encoded result is decoded
        // the same way as in startUrdu.
        web.evaluateJavascript("(function(){return window.getSelection().toString();})()", raw -> {
            String text = "";
            try { text = new JSONArray("[" + raw + "]").getString(0).trim(); } catch (Exception ignored) {}
            // The action mode is finished before acting, so the selection menu closes even when
            // the selection is empty.
            if (mode != null) mode.finish();
            if (text.isEmpty()) { Ui.toast(this, L.t("no_selection")); return; }
            final String selected = text;
            switch (id) {
                case ReaderWeb.ID_SEARCH:
                    S.addRecentSearch(selected);
                    Router.open(this, lib.search(selected), selected);
                    break;
                case ReaderWeb.ID_TRANSLATE:
                    // The chosen language is saved as the translation setting before the sheet
                    // opens.
                    TrPicker.show(this, false, lang -> {
                        S.setTrLang(lang);
                        AiSheet.show(this, AiSheet.TRANSLATE, selected, lang);
                    });
                    break;
                case ReaderWeb.ID_DIACRITICS: AiSheet.show(this, AiSheet.DIACRITICS, selected); break;
                case ReaderWeb.ID_CITE: copy(selected + "\n\n(" + citation() + ")"); break;
                case ReaderWeb.ID_MEANING: showMeaning(selected); break;
            }
        });
    }

    @Override protected void onDestroy() {
        // The warm-up and any translation are cancelled before the WebView is stopped and
        // destroyed.
        MeaningSheet.cancelWarmUp(this);
        if (trTask != null) trTask.cancel();
        if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }

    /**
     * WebView whose text-selection menu is rebuilt so the meaning action leads,
     * the system's items are kept (each mapped back to its original item), and
     * the reader's own actions are appended.
     */
    static class ReaderWeb extends WebView {
        /**
         * The reader's ids run without gaps from 7101 to 7105, and the range checks in add and
         * mine rely on that. ID_ASSIST lies outside the range, so the renumbered system item is
         * never treated as the reader's.
         */
        static final int ID_SEARCH = 7101, ID_TRANSLATE = 7102,
                ID_DIACRITICS = 7103, ID_CITE = 7104, ID_MEANING = 7105,
                // id the system's textAssist item gets in the rebuilt menu
                ID_ASSIST = 7106;

        interface Sel { void act(int id, ActionMode mode); }

        /**
         * Set by the activity. While it is null, mine declines every item and the click falls
         * through to the system callback.
         */
        Sel selection;
        // rebuilt item -> the system item it stands for
        private final IdentityHashMap<MenuItem, MenuItem> orig
                = new IdentityHashMap<>();

        ReaderWeb(Context c) { super(c); }

        /**
         * Both overloads wrap the system callback, whichever action mode type is requested.
         */
        @Override public ActionMode startActionMode(ActionMode.Callback cb) {
            return super.startActionMode(wrap(cb));
        }

        @Override public ActionMode startActionMode(ActionMode.Callback cb, int type) {
            return super.startActionMode(wrap(cb), type);
        }

        final void add(Menu menu) {
            // Idempotent: prepare follows create; a menu that leads with our item
            // and has no textAssist item has already been rebuilt.
            if (menu.size() > 0 && menu.getItem(0).getItemId() == ID_MEANING
                    && menu.findItem(android.R.id.textAssist) == null) return;
            try {
                // Keep every item that isn't ours.
                List<MenuItem> saved = new ArrayList<>();
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem it = menu.getItem(i);
                    int id = it.getItemId();
                    if (id >= ID_SEARCH && id <= ID_MEANING) continue; // ours are re-added below
                    saved.add(it);
                }
                // The previous mapping is copied before clearing, because the menu may already
                // hold rebuilt items. Looking them up in the copy keeps each one tied to the first
                // system item rather than to a rebuilt copy.
                IdentityHashMap<MenuItem, MenuItem> prior
                        = new IdentityHashMap<>(orig);
                orig.clear();
                // Capture each item's state, with textAssist renumbered to ID_ASSIST.
                List<Object[]> kept = new ArrayList<>();
                for (MenuItem it : saved) {
                    MenuItem source = prior.containsKey(it) ? prior.get(it) : it;
                    int newId = it.getItemId() == android.R.id.textAssist ? ID_ASSIST : it.getItemId();
                    kept.add(new Object[] {
                            it.getGroupId(),
                            newId,
                            it.getOrder(),
                            it.getTitle(),
                            it.getIcon(),
                            it.getIntent(),
                            it.isEnabled(),
                            it.isVisible(),
                            source,
                    });
                }
                // The menu is cleared and refilled so the meaning item leads at order 0. Each kept
                // item returns with its order plus one and its icon, intent, enabled and visible
                // state, and is mapped to its source item.
                menu.clear();
                menu.add(0, ID_MEANING, 0, L.t("sel_meaning"))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                for (Object[] k : kept) {
                    MenuItem it = menu.add((int) k[0], (int) k[1], ((int) k[2]) + 1, (CharSequence) k[3]);
                    orig.put(it, (MenuItem) k[8]);
                    if (k[4] != null) it.setIcon((Drawable) k[4]);
                    if (k[5] != null) it.setIntent((Intent) k[5]);
                    it.setEnabled((Boolean) k[6]);
                    it.setVisible((Boolean) k[7]);
                }
            } catch (Exception ignored) {
                // If rebuilding throws, the menu keeps what it has and only the meaning item is
                // ensured.
                if (menu.findItem(ID_MEANING) == null)
                    menu.add(0, ID_MEANING, 0, L.t("sel_meaning"))
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            // The other four reader actions are added once, at orders 500 to 503, which places
            // them after kept items with lower orders.
            if (menu.findItem(ID_CITE) == null) {
                menu.add(0, ID_CITE, 500, L.t("sel_cite"));
                menu.add(0, ID_SEARCH, 501, L.t("sel_search"));
                menu.add(0, ID_TRANSLATE, 502, L.t("sel_translate"));
                menu.add(0, ID_DIACRITICS, 503, L.t("sel_diacritics"));
            }
        }

        /** The system item a rebuilt item stands for, or the item itself. */
        final MenuItem original(MenuItem item) {
            MenuItem prior = orig.get(item);
            return prior != null ? prior : item;
        }

        final boolean mine(MenuItem item, ActionMode mode) {
            int id = item.getItemId();
            // Only ids in the reader's range are handled here, and only when a handler is set.
            if (id < ID_SEARCH || id > ID_MEANING || selection == null) return false;
            selection.act(id, mode);
            return true;
        }

        private ActionMode.Callback wrap(ActionMode.Callback inner) {
            return new ActionMode.Callback2() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // The system callback fills the menu first; the menu is rebuilt afterwards.
                    boolean ok = inner.onCreateActionMode(mode, menu);
                    add(menu);
                    return ok;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    inner.onPrepareActionMode(mode, menu);
                    add(menu);
                    // Always true, so the rebuilt menu is shown again after every prepare.
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    Haptic.tap(getContext());
                    if (mine(item, mode)) return true;
                    // Other items are passed on as the system item they were copied from, so
                    // textAssist arrives under its original id.
                    return inner.onActionItemClicked(mode, original(item));
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // The mapping belongs to one selection session and is emptied when it ends.
                    orig.clear();
                    inner.onDestroyActionMode(mode);
                }

                @Override
                public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                    // Content-rect queries go to the inner callback when it supports them,
                    // otherwise to the default.
                    if (inner instanceof ActionMode.Callback2)
                        ((ActionMode.Callback2) inner).onGetContentRect(mode, view, outRect);
                    else super.onGetContentRect(mode, view, outRect);
                }
            };
        }
    }

    @Override int fabBottomInsetDp() { return 78; } // bottom page bar
}
