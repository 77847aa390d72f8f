/*
 * Opens live TV from the Home card with a stale stored address, checks that a fresh one is
 * resolved and plays, then exercises pause, play, mute, fullscreen and share on the player screen.
 */
package com.solderel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;

import org.junit.Test;

/** Live TV from the Home card: a stale address resolves a fresh one, then the player's controls. */
public class LiveTest extends AppTest {

    /**
     * The player is read by reflection from LiveActivity's private field.
     */
    static ExoPlayer player(LiveActivity a) throws Exception {
        Field f = LiveActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        return (ExoPlayer) f.get(a);
    }

    /**
     * False until the player exists, so await can poll it from launch.
     */
    static boolean playing(LiveActivity a) {
        try {
            return player(a) != null && player(a).isPlaying();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void staleAddressResolvesAFreshOneThatPlays() throws Exception {
        MainActivity home = launch(MainActivity.class, new Intent());
        // A stored address other than the built-in one, so playing proves a new address was
        // resolved.
        home.S.putStr("live_url", "https://channel.example/hls/old/index.m3u8");
        click(home, L.t("live_card_t"));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), open.getComponent().getClassName());
        LiveActivity a = launch(LiveActivity.class, open);
        await(() -> playing(a));
        // The resolved address was stored over the stale one.
        assertEquals(Live.STREAM, home.S.str("live_url"));

        clickIcon(a, R.drawable.ic_pause);
        assertFalse(playing(a));
        clickIcon(a, R.drawable.ic_play);
        await(() -> playing(a));
        clickIcon(a, R.drawable.ic_volume_up);
        // Muting is stored as "1".
        assertEquals("1", home.S.str("live_muted"));
        clickIcon(a, R.drawable.ic_fullscreen);
        // Entering fullscreen swaps the icon for the exit drawable.
        assertTrue(icon(a.getWindow().getDecorView(), R.drawable.ic_fullscreen_exit) != null);
        clickIcon(a, R.drawable.ic_share);
        Intent share = shadowOf(a).getNextStartedActivity();
        // Sharing goes through a chooser whose inner intent is a send action.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
