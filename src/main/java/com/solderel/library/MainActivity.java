/*
 * Hosts four screens in one activity under a bottom bar. Each screen object is built once in
 * onCreate; show swaps in that screen's view and recolours the bar, and onShow tells the screen it
 * is in front. The field tab records the shown tab: it is saved with the instance state,
 * overridden by route for incoming intents, and reused on resume. Screens call back into select,
 * openSearch, header and the language methods, and a language change recreates the activity with
 * the tab kept.
 */
package com.solderel.library;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The start: four tabs (Home, Search, Saved, Settings) over a bottom bar. */
public class MainActivity extends BaseActivity {

    /**
     * TAB_KEYS and TAB_ICONS are parallel arrays indexed by tab number 0 to 3, the same numbers
     * show, onShow and select use.
     */
    private static final String[] TAB_KEYS = {"tab_home", "tab_search", "tab_saved", "tab_settings"};
    private static final int[] TAB_ICONS = {
            R.drawable.ic_home, R.drawable.ic_search, R.drawable.ic_bookmark, R.drawable.ic_settings
    };

    HomeScreen home;
    SearchScreen search;
    SavedScreen saved;
    SettingsScreen settings;

    /**
     * Each item holds its icon at child 0 and its label at child 1, an order show relies on when
     * recolouring.
     */
    private final LinearLayout[] tabs = new LinearLayout[4];
    private int tab = 0;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Every screen draws its own header.
        toolbar.setVisibility(View.GONE);
        // The screens must exist before route runs, since route writes to the saved screen's tab.
        home = new HomeScreen(this);
        search = new SearchScreen(this);
        saved = new SavedScreen(this);
        settings = new SettingsScreen(this);

        LinearLayout bar = Ui.hbox(this);
        bar.setBackgroundColor(P.surface);
        bar.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        for (int i = 0; i < 4; i++) {
            final int t = i;
            LinearLayout item = Ui.vbox(this);
            item.setGravity(Gravity.CENTER);
            item.addView(Ui.icon(this, TAB_ICONS[i], P.text3, 24));
            TextView label = Ui.text(this, L.t(TAB_KEYS[i]), 12, P.text3, true);
            label.setGravity(Gravity.CENTER);
            item.addView(label);
            Ui.clickable(item, null, P.primarySoft, v -> select(t));
            tabs[i] = item;
            bar.addView(item, Ui.lp(0, -2, 1f));
        }
        root.addView(bar, Ui.lp(-1, -2));

        // The restored tab is read before route, so an intent asking for a tab overrides it.
        if (b != null) tab = b.getInt("tab", 0);
        route(getIntent());
        // Only show runs here; onResume follows and calls onShow for the same tab.
        show(tab);

        Catalog.autoRefresh(this);
        // A download service is started only when queued downloads remain active and none is
        // running.
        if (Offline.hasActive() && !DownloadService.isRunning()) DownloadService.start(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent rather than the one that first
        // created the activity.
        setIntent(intent);
        route(intent);
        select(tab);
    }

    /** Picks the tab (and library) that an intent asks for. */
    private void route(Intent i) {
        if (i == null) return;
        // Checks run in order, so an intent with both a library and open_offline ends on the Saved
        // tab with the library switched.
        if (i.hasExtra("lib")) { S.setLib(i.getIntExtra("lib", 0)); tab = 0; }
        if (i.getBooleanExtra("go_home", false)) tab = 0;
        if (i.getBooleanExtra("open_offline", false)) { saved.tab = 3; tab = 2; }
    }

    @Override
    protected void onResume() {
        super.onResume();
        onShow(tab);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("tab", tab);
    }

    void select(int i) {
        show(i);
        onShow(i);
    }

    private void show(int i) {
        tab = i;
        // Each screen builds its view once and hands back the same one later.
        showContent(i == 0 ? home.view() : i == 1 ? search.view() : i == 2 ? saved.view() : settings.view());
        for (int t = 0; t < 4; t++) {
            // The selected tab's icon and label take the primary colour; the other three are
            // dimmed.
            int color = t == i ? P.primary : P.text3;
            ((ImageView) tabs[t].getChildAt(0)).setColorFilter(color);
            ((TextView) tabs[t].getChildAt(1)).setTextColor(color);
        }
    }

    private void onShow(int i) {
        if (i == 0) home.onShow();
        else if (i == 1) search.onShow();
        else if (i == 2) saved.onShow();
        else settings.onShow();
    }

    void openSearch() {
        select(1);
        // The tab is selected first so its view is shown before the search field takes focus.
        search.focus();
    }

    /** A screen header in the style of the search tab's. */
    LinearLayout header(String title, String sub) {
        LinearLayout h = Ui.vbox(this);
        h.setBackground(Ui.headerBg(this, P, 0));
        h.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 14));
        TextView t = Ui.text(this, title, 22, 0xFFFFFFFF, true);
        t.setTypeface(Ui.amiri(this), Typeface.BOLD);
        h.addView(t);
        if (sub != null) h.addView(Ui.text(this, sub, 13, 0xCCFFFFFF, false));
        return h;
    }

    void chooseLanguage() {
        Ui.dialog(this).setTitle(L.t("language"))
                .setSingleChoiceItems(L.NATIVE, L.index(), (d, w) -> { d.dismiss(); setLanguage(L.CODES[w]); })
                .show();
    }

    void setLanguage(String code) {
        S.setLang(code);
        L.set(code);
        // recreate rebuilds every screen with the new strings; the tab comes back through
        // onSaveInstanceState.
        recreate();
    }

    @Override
    void goHome() { select(0); }

    @Override
    int fabBottomInsetDp() { return 86; }
}
