package com.solderel.library;

import java.util.List;

/** One lookup and its dictionary forms: a word with no definitions falls
 *  back to the next variant before "not found". */
final class Lookup {
    /**
     * Cache key, even when a later form is loaded.
     */
    final String word;
    final List<String> tries;
    int idx = 0;
    boolean done = false;
    boolean challenge = false;
    long challengeSince = 0; // when the current verify wall first appeared
    int token;

    Lookup(String w) {
        word = w;
        tries = MeaningSheet.candidates(w);
    }

    String current() {
        // Clamps past-the-end indexes to the last form.
        return tries.get(Math.min(idx, tries.size() - 1));
    }
}
