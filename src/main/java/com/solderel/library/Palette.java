/*
 * Builds fixed ARGB colors for the light or dark app theme and picks a reader color set of six hex
 * strings. isDark chooses between them from the stored theme setting, falling back to the system
 * night mode, and both of and reader go through it. Each call to of builds a new Palette whose
 * fields are final.
 */
package com.solderel.library;

import android.content.Context;
import android.content.res.Configuration;

/** App colors for the light and dark themes, plus reader color sets. App colors as ARGB ints. */
final class Palette {

    final int gold;
    final int goldDeep;

    final boolean dark;
    final int bg, surface, surface2;
    final int text, text2, text3;
    final int primary, primaryDark, primarySoft;
    /** Contrasting color on top of a primary fill. */
    final int onPrimary;
    final int accent;
    final int stroke;
    final int headerA, headerB;   // gradient header
    final int danger;
    final int hilight;

    /**
     * Only this constructor assigns the fields, so a Palette never changes after of returns; gold
     * and goldDeep are the same in both branches.
     */
    private Palette(boolean dark) {
        this.dark = dark;
        // Accents shared by all themes.
        gold = 0xFFD69A1A;
        goldDeep = 0xFF9C6A0C;
        if (!dark) {
            // Light.
            bg = 0xFFF4F6FA;
            surface = 0xFFFFFFFF;
            surface2 = 0xFFEAF0F7;
            text = 0xFF0E1A2B;
            text2 = 0xFF475569;
            text3 = 0xFF8794A8;
            primary = 0xFF0D4372;
            primaryDark = 0xFF061F36;
            primarySoft = 0xFFE0EAF5;
            onPrimary = 0xFFFFFFFF;
            accent = 0xFF0D4372;
            stroke = 0xFFDCE3EE;
            headerA = 0xFF0D4372; headerB = 0xFF061F36;
            danger = 0xFFC0392B;
            hilight = 0xFFFFE08A;
        } else {
            // Dark.
            bg = 0xFF08121E;
            surface = 0xFF0F1D2E;
            surface2 = 0xFF16273C;
            text = 0xFFE8EEF6;
            text2 = 0xFFA8B6C8;
            text3 = 0xFF718197;
            primary = 0xFFE6AE3A;
            primaryDark = 0xFF061F36;
            primarySoft = 0xFF2A2413;
            onPrimary = 0xFF1B1204;
            accent = 0xFFE6AE3A;
            stroke = 0xFF1F3048;
            headerA = 0xFF0E2E50; headerB = 0xFF06162A;
            danger = 0xFFFF6B5B;
            hilight = 0xFF6B5A1E;
        }
    }

    static Palette of(Context c) { return new Palette(isDark(c)); }

    static boolean isDark(Context c) {
        int t = Store.get(c).theme();
        // Theme setting 1 forces light and 2 forces dark; any other value follows the system night
        // mode flag.
        if (t == 1) return false;
        if (t == 2) return true;
        return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Reader colors: six hex colors for the chosen reader theme. Theme 0
     * follows the app theme.
     */
    static String[] reader(Context c) {
        int rt = Store.get(c).readerTheme();
        // Reader theme 0 becomes 3 when the app is dark and 1 otherwise; 1 and any unknown value
        // fall through to the default set.
        if (rt == 0) rt = isDark(c) ? 3 : 1;
        // Every branch returns six strings in the same order, so callers can index each set the
        // same way.
        switch (rt) {
            case 2:
                // Sepia.
                return new String[] { "#F6EEDC", "#3B2F20", "#8A5A12", "#7A6A55", "#F3D27A", "#EADFC6" };
            case 3:
                // Deep navy.
                return new String[] { "#0C1624", "#DCE4EE", "#E6AE3A", "#8C9BB0", "#5C4D17", "#172538" };
            case 4:
                // True black.
                return new String[] { "#000000", "#C9D1DB", "#D69A1A", "#7E8896", "#4A3F12", "#121212" };
            default:
                // Light.
                return new String[] { "#FFFFFF", "#15202E", "#0D4372", "#5B6878", "#FFE08A", "#EEF2F7" };
        }
    }
}
