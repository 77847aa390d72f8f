/*
 * Builds a search form with four word fields and a group spinner, then opens ResultsActivity to
 * post the terms to the library's advanced-search address. onCreate resolves the library from the
 * intent, builds the views, and then fetches the group list in the background. A non-empty result
 * replaces groups, and fillGroups rebuilds the spinner from it. submit reads the fields, maps the
 * spinner position to a group key, records a recent search and starts the results screen with the
 * form map.
 */
package com.solderel.library;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Advanced search: AND / exact phrase / OR / NOT fields and a group
 * selector.
 */
public class AdvancedSearchActivity extends BaseActivity {
    /**
     * Group key sent whenever no group list has been loaded.
     */
    static final String ALL_GROUPS = "2KzZhdmK2Lkg2KfZhNmF2KzZhdmI2LnYp9iq";
    private EditText and, phrase, or, not;
    private Spinner group;
    private Lib lib;
    /**
     * Stays empty until a non-empty fetched list replaces it. While it is empty, the spinner shows
     * one placeholder row.
     */
    private List<Parse.Link> groups = new ArrayList<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        String url = getIntent().getStringExtra(Router.EXTRA_URL);
        // A URL extra takes priority. Without it the library comes from the "lib" int extra, which
        // defaults to S.lib().
        lib = url == null ? Lib.byId(getIntent().getIntExtra("lib", S.lib())) : Lib.of(url);
        // Either lookup can return null, so the main library is the fallback.
        if (lib == null) lib = Lib.MAIN;
        setTitles(L.t("adv_title"), lib.label());
        build();
        // Started after build so fillGroups finds the spinner. An empty result or an error leaves
        // the placeholder row in place.
        Async.run(this, () -> Parse.advancedGroups(
                Net.get(lib.advanced(), false).body), list -> {
            if (list != null && !list.isEmpty()) {
                groups = list;
                fillGroups();
            }
        }, e -> { /* keep "all groups" only */ });
    }

    private void build() {
        ScrollView sv = new ScrollView(this);
        LinearLayout root = Ui.vbox(this);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 28));
        sv.addView(root);

        LinearLayout card = Ui.card(this, P);
        and = field(card, L.t("f_and"), L.t("f_and_h"));
        phrase = field(card, L.t("f_phrase"), L.t("f_phrase_h"));
        or = field(card, L.t("f_or"), L.t("f_or_h"));
        not = field(card, L.t("f_not"), L.t("f_not_h"));
        root.addView(card, Ui.lpm(this, -1, -2, 0, 8, 0, 0));

        root.addView(Ui.section(this, P, L.t("scope")));
        LinearLayout gCard = Ui.card(this, P);
        group = new Spinner(this);
        gCard.addView(group, Ui.lp(-1, -2));
        root.addView(gCard);
        // At this point groups is still empty, so the spinner gets only the all-groups label.
        fillGroups();

        TextView tip = Ui.text(this, L.t("adv_tip"), 13, P.text3, false);
        tip.setPadding(Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 4));
        root.addView(tip);

        root.addView(Ui.button(this, P, L.t("search"),
                R.drawable.ic_search, true, v -> submit()), Ui.lpm(this, -1, -2, 0, 14, 0, 0));
        showContent(sv);
    }

    private EditText field(LinearLayout parent, String label, String hint) {
        TextView lbl = Ui.text(this, label, 13.5f, P.text2, true);
        lbl.setPadding(Ui.dp(this, 2), Ui.dp(this, 8), 0, Ui.dp(this, 5));
        parent.addView(lbl);
        EditText e = Ui.input(this, P, hint);
        // An editor action in any of the four fields submits the form and consumes the event.
        e.setOnEditorActionListener((v, id, ev) -> {
            submit();
            return true;
        });
        parent.addView(e, Ui.lpm(this, -1, -2, 0, 0, 0, 4));
        return e;
    }

    private void fillGroups() {
        // Nothing to fill until build has created the spinner.
        if (group == null) return;
        List<String> labels = new ArrayList<>();
        // The placeholder is added only when groups is empty. Otherwise row i matches
        // groups.get(i) exactly, which submit relies on.
        if (groups.isEmpty()) labels.add(L.t("all_groups"));
        int sel = 0;
        for (int i = 0; i < groups.size(); i++) {
            Parse.Link l = groups.get(i);
            // A blank label is shown as a dash so the row is not empty.
            labels.add(l.label.isEmpty() ? "—" : l.label);
            // The last flagged link wins. For example, links flagged at positions 1 and 3 give sel
            // 3, and with none flagged the first row is selected.
            if (l.selected) sel = i;
        }
        ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels);
        group.setAdapter(a);
        group.setSelection(sel);
    }

    private void submit() {
        String a = and.getText().toString().trim(), p = phrase.getText().toString().trim(),
                o = or.getText().toString().trim(), n = not.getText().toString().trim();
        // NOT alone is rejected. At least one of AND, phrase or OR must be non-empty, so only "x"
        // in NOT produces the toast.
        if (a.isEmpty() && p.isEmpty() && o.isEmpty()) {
            Ui.toast(this, L.t("need_word"));
            return;
        }
        Ui.hideKeyboard(and);
        Map<String, String> post = new HashMap<>();
        // All four keys are always sent, including empty strings.
        post.put("and", a);
        post.put("phrase", p);
        post.put("or", o);
        post.put("not", n);
        String gKey = groups.isEmpty() ? ALL_GROUPS
                : groups.get(Math.max(0, group.getSelectedItemPosition())).url;
        post.put("groupKey", gKey);

        // The title prefers the phrase, then AND, then OR. For example, AND "a" with OR "b" gives
        // "a". The check above guarantees it is not empty.
        String title = !p.isEmpty() ? p : (!a.isEmpty() ? a : o);
        S.addRecentSearch(title);
        Intent it = new Intent(this, ResultsActivity.class);
        it.putExtra(Router.EXTRA_URL, lib.advanced());
        it.putExtra(Router.EXTRA_TITLE, title);
        // The map is passed as a Serializable extra, which HashMap satisfies.
        it.putExtra(ResultsActivity.EXTRA_POST, (HashMap) post);
        startActivity(it);
    }
}
