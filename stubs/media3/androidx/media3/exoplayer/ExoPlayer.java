/* Stand-in for androidx.media3 (not served by the registries here): only what LiveActivity uses. */
// It renders nothing: prepare() fetches the playlist and reports through the listeners.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer implements Player {

    public static final class Builder {
        public Builder(Context context) {}

        public ExoPlayer build() { return new ExoPlayer(); }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private HlsMediaSource source;
    private int state = STATE_IDLE;
    private boolean playWhenReady, playing, live, released;
    private float volume = 1f;
    private int generation;

    private ExoPlayer() {}

    /**
     * These three do nothing here, while media3 applies audio attributes and focus handling,
     * pauses on noisy audio, and attaches the surface for video.
     */
    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {}
    public void setHandleAudioBecomingNoisy(boolean handle) {}
    public void setVideoSurfaceView(SurfaceView view) {}
    public void setVolume(float v) { volume = Math.max(0f, Math.min(1f, v)); }
    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    public void setMediaSource(HlsMediaSource s) {
        source = s;
        generation++;
        setState(STATE_IDLE);
    }

    /**
     * Unlike media3, preparing only downloads the playlist on a new thread and checks its header;
     * no segments are fetched, so onRenderedFirstFrame and onVideoSizeChanged are never called.
     */
    public void prepare() {
        if (released || source == null) return;
        final int gen = ++generation;
        setState(STATE_BUFFERING);
        final HlsMediaSource s = source;
        new Thread(() -> {
            PlaybackException error = null;
            String body = null;
            try {
                body = s.data.read(s.item.uri);
                if (!body.startsWith("#EXTM3U")) {
                    error = new PlaybackException("not a playlist", null, PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED);
                }
            } catch (DefaultHttpDataSource.InvalidResponseCodeException e) {
                error = new PlaybackException(e.getMessage(), e, e.responseCode == 404
                        ? PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND : PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            } catch (IOException e) {
                error = new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
            }
            final PlaybackException err = error;
            final boolean isLive = body != null && !body.contains("#EXT-X-ENDLIST");
            main.post(() -> {
                if (released || gen != generation) return;
                if (err != null) {
                    setState(STATE_IDLE);
                    for (Listener l : listeners) l.onPlayerError(err);
                    return;
                }
                live = isLive;
                setState(STATE_READY);
            });
        }, "stand-in-player").start();
    }

    public void setPlayWhenReady(boolean p) { playWhenReady = p; updatePlaying(); }
    public boolean getPlayWhenReady() { return playWhenReady; }
    public void play() { setPlayWhenReady(true); }
    public void pause() { setPlayWhenReady(false); }
    /**
     * Does nothing here; media3 seeks to the current item's default position.
     */
    public void seekToDefaultPosition() {}
    public boolean isPlaying() { return playing; }
    public int getPlaybackState() { return state; }
    public boolean isCurrentMediaItemLive() { return state == STATE_READY && live; }
    /** At the live edge while ready: nothing is buffered behind it. */
    public long getCurrentLiveOffset() { return isCurrentMediaItemLive() ? 0 : C.TIME_UNSET; }

    public void release() {
        released = true;
        generation++;
        listeners.clear();
        state = STATE_IDLE;
        playing = false;
    }

    private void setState(int s) {
        if (state != s) {
            state = s;
            for (Listener l : listeners) l.onPlaybackStateChanged(s);
        }
        updatePlaying();
    }

    private void updatePlaying() {
        boolean now = playWhenReady && state == STATE_READY;
        if (now != playing) {
            playing = now;
            for (Listener l : listeners) l.onIsPlayingChanged(now);
        }
    }
}
