/*
 * Forwards a text-selection callback while letting a ReaderWeb rebuild the menu each time the
 * inner callback creates or prepares it. Clicks on the reader's own items go to the web view's
 * handler, and other clicks reach the inner callback as the system item they were copied from.
 */
package com.solderel.library;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Action-mode callback that forwards to another callback and lets the
 * ReaderWeb rebuild the selection menu and handle its own items.
 */
class ReaderWebCallback implements ActionMode.Callback {
    final ReaderActivity.ReaderWeb web;
    final ActionMode.Callback callback;

    ReaderWebCallback(ReaderActivity.ReaderWeb web, ActionMode.Callback callback) {
        this.web = web;
        this.callback = callback;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean ok = callback.onCreateActionMode(mode, menu);
        web.add(menu);
        return ok;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        callback.onPrepareActionMode(mode, menu);
        web.add(menu);
        // Prepare always reports a change, so the rebuilt menu is redrawn.
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        Haptic.tap(web.getContext());
        if (web.mine(item, mode)) return true;
        return callback.onActionItemClicked(mode, web.original(item));
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) { callback.onDestroyActionMode(mode); }
}
