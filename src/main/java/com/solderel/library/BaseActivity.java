/*
 * Builds the screen frame that subclasses share. onCreate picks a dark or light theme before
 * super.onCreate, initialises Net, and stacks a toolbar over a stretching body. These sit inside a
 * stage FrameLayout that also hosts the floating home button. Subclasses fill the toolbar through
 * setTitles and addAction, and swap the body between loading, error, empty and real content
 * through showContent. Every touch goes to Haptic and the fab before normal dispatch.
 */
package com.solderel.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared header/body chrome for the Library app (toolbar + window styling). */
abstract class BaseActivity extends Activity {

    Store S;
    Palette P;
    LinearLayout root, toolbar, actions;
    FrameLayout body;
    TextView tTitle, tSub;
    HomeFab fab;

    @Override
    protected void attachBaseContext(Context base) {
        // The context handed to the activity is whatever L.wrap returns, so resources this
        // activity resolves come from the wrapped context.
        super.attachBaseContext(L.wrap(base));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Haptic.onTouch(getWindow().peekDecorView(), ev);
        // fab is only assigned at the end of onCreate, so the null check covers any dispatch
        // before then.
        if (fab != null) fab.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle s) {
        S = Store.get(this);
        // setTheme has to come before super.onCreate for the chosen theme to apply to the window
        // being created.
        setTheme(Palette.isDark(this) ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        super.onCreate(s);
        Net.init(this);
        P = Palette.of(this);
        styleWindow();

        root = Ui.vbox(this);
        root.setBackgroundColor(P.bg);

        toolbar = buildToolbar();
        root.addView(toolbar);
        body = new FrameLayout(this);
        // A height of 0 with weight 1 makes the body take all the vertical space left below the
        // toolbar.
        root.addView(body, Ui.lp(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // The extra stage layer exists so that HomeFab can place its button above root rather than
        // inside the vertical stack.
        FrameLayout stage = new FrameLayout(this);
        stage.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(stage);
        // These are the same bar colours that styleWindow sets, passed again to Edge.apply.
        Edge.apply(this, P.headerA, P.dark ? P.bg : Color.WHITE, !P.dark);
        fab = new HomeFab(this, stage);
        getWindow().getDecorView().setLayoutDirection(L.dir());
    }

    void styleWindow() {
        Window w = getWindow();
        w.setStatusBarColor(P.headerA);
        w.setNavigationBarColor(P.dark ? P.bg : Color.WHITE);
        // The light navigation bar flag is set only on API 26 and up with a light palette.
        // setSystemUiVisibility replaces any flags set earlier.
        if (Build.VERSION.SDK_INT >= 26 && !P.dark) {
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    private LinearLayout buildToolbar() {
        LinearLayout bar = Ui.hbox(this);
        bar.setBackground(Ui.headerBg(this, P, 0f));
        bar.setPadding(Ui.dp(this, 4f), Ui.dp(this, 6f), Ui.dp(this, 4f), Ui.dp(this, 6f));
        bar.setMinimumHeight(Ui.dp(this, 58f));

        ImageView back = Ui.iconButton(this, R.drawable.ic_arrow_back, Color.WHITE, 0x33FFFFFF, v -> onBackPressed());
        // In right-to-left layouts the back arrow is mirrored so it points the other way.
        if (L.rtl()) back.setRotationY(180);
        // A long press on back jumps straight home instead of going back one step.
        back.setOnLongClickListener(v -> { goHome(); return true; });
        bar.addView(back);

        LinearLayout titles = Ui.vbox(this);
        tTitle = Ui.lines(Ui.text(this, "", 17.5f, Color.WHITE, true), 1);
        // The subtitle stays hidden until setTitles supplies a non-empty value.
        tSub = Ui.lines(Ui.text(this, "", 12.5f, 0xCCFFFFFF, false), 1); tSub.setVisibility(View.GONE);
        titles.addView(tTitle); titles.addView(tSub);
        titles.setPadding(Ui.dp(this, 4f), 0, Ui.dp(this, 4f), 0);
        // A width of 0 with weight 1 lets the titles absorb spare width, which pushes actions to
        // the trailing edge.
        bar.addView(titles, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        actions = Ui.hbox(this);
        bar.addView(actions);
        return bar;
    }

    void goHome() {
        Intent home = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and clears the activities
        // above it. finish then closes this one too.
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        home.putExtra("go_home", true);
        startActivity(home);
        finish();
    }

    void setTitles(String title, String sub) {
        tTitle.setText(title == null ? "" : title);
        tSub.setText(sub == null ? "" : sub);
        // Both null and an empty string hide the subtitle. For example, setTitles("Books", "")
        // shows only the title line.
        tSub.setVisibility(sub == null || sub.isEmpty() ? View.GONE : View.VISIBLE);
    }

    ImageView addAction(int icon, View.OnClickListener click) {
        ImageView b = Ui.iconButton(this, icon, Color.WHITE, 0x33FFFFFF, click);
        actions.addView(b); return b;
    }

    void showContent(View v) {
        // Clearing first keeps exactly one state or content view in the body.
        body.removeAllViews();
        body.addView(v, new FrameLayout.LayoutParams(-1, -1));
    }

    void showLoading() { showContent(loadingView(this, P, L.t("loading"))); }

    /**
     * The retry button appears only if retry is non-null, because stateView needs both the label
     * and the runnable.
     */
    void showError(Exception e, Runnable retry) {
        showContent(stateView(this, P, R.drawable.ic_cloud_off, L.t("load_failed"),
                Net.friendlyError(e), L.t("retry"), retry));
    }

    void showEmpty(int icon, String title, String sub) { showContent(stateView(this, P, icon, title, sub, null, null)); }

    /** Bottom inset (dp) for the floating home button. */
    int fabBottomInsetDp() { return 22; }

    // helpers
    static View loadingView(Activity a, Palette p, String msg) {
        // A centred column with a 44dp spinner above the message.
        LinearLayout c = Ui.vbox(a); c.setGravity(Gravity.CENTER);
        c.addView(Ui.spinner(a, p), Ui.lp(Ui.dp(a, 44f), Ui.dp(a, 44f)));
        TextView t = Ui.text(a, msg, 14f, p.text2, false); t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(a, 12f), 0, 0); c.addView(t); return c;
    }

    static View stateView(Activity a, Palette p, int icon, String title, String sub, String retryText, Runnable retry) {
        LinearLayout c = Ui.vbox(a); c.setGravity(Gravity.CENTER); c.setPadding(Ui.dp(a, 32f), 0, Ui.dp(a, 32f), 0);
        View tile = Ui.iconTile(a, icon, p.primary, p.primarySoft, 84, 42);
        c.addView(tile);
        // center the tile
        ((LinearLayout.LayoutParams) tile.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        TextView t = Ui.text(a, title, 18f, p.text, true); t.setGravity(Gravity.CENTER); t.setPadding(0, Ui.dp(a, 16f), 0, Ui.dp(a, 4f));
        c.addView(t, Ui.lp(-1, -2));
        // A null sub leaves out the second line entirely.
        if (sub != null) { TextView s = Ui.text(a, sub, 14f, p.text2, false); s.setGravity(Gravity.CENTER); c.addView(s, Ui.lp(-1, -2)); }
        if (retryText != null && retry != null) {
            TextView r = Ui.button(a, p, retryText, R.drawable.ic_refresh, true, v -> retry.run());
            // The -2 values are WRAP_CONTENT, and gravity centres the button horizontally in the
            // column.
            LinearLayout.LayoutParams rl = Ui.lpm(a, -2, -2, 0, 20, 0, 0); rl.gravity = Gravity.CENTER_HORIZONTAL;
            c.addView(r, rl);
        }
        return c;
    }
}
