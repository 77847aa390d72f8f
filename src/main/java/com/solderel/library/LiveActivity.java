/*
 * Plays a live HLS stream in a full-screen activity with a custom control layer, a
 * portrait/fullscreen switch and picture-in-picture. onStart builds an ExoPlayer and loads the
 * current address, and onStop and onDestroy release it. Player callbacks drive the spinner,
 * poster, offline box and button icons. A main-looper Handler runs the one-second LIVE badge tick,
 * the control auto-hide, the retries and the orientation unlock. Failures escalate from one quick
 * retry to an offline screen that retries every ten seconds, and some source errors also start a
 * background lookup for a replacement address. applyLayout rebuilds the layout in place from the
 * fullscreen flag and the PiP state.
 */
package com.solderel.library;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;

public class LiveActivity extends Activity implements Player.Listener {

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(L.wrap(base));
  }

  private static final int WHITE = 0xFFFFFFFF;
  private static final int RED = 0xFFE53935;
  /** Auto-hide controls this long after the last interaction. */
  private static final long HIDE_MS = 3500;
  /** Retry delay for the offline screen — the player keeps re-opening quietly. */
  private static final long RETRY_MS = 10000;

  private Store store;
  private Palette palette;

  // Playback
  private ExoPlayer player;
  private HlsMediaSource.Factory hls;
  /**
   * Current stream address, first taken from Live.url. resolveSource may replace it, and every
   * later load and initPlayer uses the new value.
   */
  private String url;
  /**
   * Persisted as "1" or "0" under live_muted. It is applied as player volume 0 or 1, so a muted
   * stream keeps decoding audio.
   */
  private boolean muted;
  /**
   * True in landscape or after the user asks for fullscreen. applyLayout also treats PiP as
   * fullscreen, but PiP never changes this flag.
   */
  private boolean fullscreen;
  /**
   * Set in onDestroy so that a resolver thread finishing late neither reloads nor touches views.
   */
  private boolean destroyed;
  /**
   * Keeps at most one resolveSource lookup thread running at a time.
   */
  private boolean resolving;
  /**
   * Failures since the last READY state. A value of 1 means the quick retry is in progress, and 2
   * or more shows the offline box.
   */
  private int errors;

  // Views
  private LinearLayout root;
  private FrameLayout stage;
  private AspectFrame frame;
  private SurfaceView surface;
  private ImageView poster;
  private ProgressBar spinner;
  private FrameLayout controls;
  private LinearLayout topBar;
  private LinearLayout bottomBar;
  private ImageView playBtn;
  private ImageView centerBtn;
  private ImageView muteBtn;
  private ImageView fullBtn;
  private TextView liveBtn;
  private TextView mutedChip;
  private LinearLayout errorBox;
  private ScrollView info;

  /**
   * All runnables below are posted here, so they run on the UI thread, ordered with the player
   * callbacks, and need no locking.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Starts true because the controls layer is built visible.
   */
  private boolean controlsShown = true;

  /**
   * Calls hideControls with force false, so a hide that fires after playback stopped leaves the
   * controls on screen.
   */
  private final Runnable hideTask = () -> hideControls(false);
  private final Runnable retryTask = this::retryNow;
  /**
   * If the user went back into fullscreen within the 2.5 s delay, the landscape lock stays in
   * place.
   */
  private final Runnable unlockTask = () -> {
    // Hand rotation back to the system after the user flipped the screen.
    if (!fullscreen) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  };
  /** Refreshes the LIVE badge every second. */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      updateLiveBadge();
      // The tick reposts itself. onStart removes any pending tick before posting so that only one
      // chain runs, and onStop and onDestroy end the chain.
      handler.postDelayed(this, 1000);
    }
  };

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Haptic sees every touch before normal dispatch and does not change the dispatch result.
    Haptic.onTouch(getWindow().peekDecorView(), ev);
    return super.dispatchTouchEvent(ev);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    store = Store.get(this);
    // The theme is set before super.onCreate so the window is created with it. Store is fetched
    // first so it is ready for the mute lookup below.
    setTheme(Palette.isDark(this) ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
    super.onCreate(savedInstanceState);
    palette = Palette.of(this);
    // Any stored value other than "1", including none at all, starts unmuted.
    muted = "1".equals(store.str("live_muted"));
    url = Live.url(this);

    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    window.setStatusBarColor(Color.BLACK);
    window.setNavigationBarColor(palette.dark ? palette.bg : WHITE);
    if (Build.VERSION.SDK_INT >= 28) {
      // Let the video run under the display cutout.
      window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    buildUi();
    setContentView(root);
    // Runs after setContentView, once the root view is attached to the window.
    Edge.apply(this, Color.BLACK, palette.dark ? palette.bg : WHITE, !palette.dark);
    window.getDecorView().setLayoutDirection(L.dir());

    // Launching while already in landscape opens straight into the fullscreen layout.
    fullscreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    applyLayout();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player is built here rather than in onCreate because onStop releases it, and returning
    // to the foreground must rebuild it.
    if (player == null) initPlayer();
    // Removing before posting keeps a second tick chain from starting when onStart runs again.
    handler.removeCallbacks(tick);
    handler.post(tick);
  }

  @Override
  protected void onStop() {
    super.onStop();
    handler.removeCallbacks(tick);
    // Without this, a pending retry would call initPlayer through retryNow while the activity is
    // in the background. A pending hideTask is harmless because hideControls returns early when
    // there is no player.
    handler.removeCallbacks(retryTask);
    // Release while backgrounded.
    releasePlayer();
  }

  @Override
  protected void onDestroy() {
    destroyed = true;
    // A null token clears every pending runnable: tick, hide, retry and unlock.
    handler.removeCallbacksAndMessages(null);
    releasePlayer();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // In fullscreen outside PiP, Back returns to portrait as if the user pressed the exit button,
    // and only a second Back closes the activity.
    if (fullscreen && !inPip()) setFullscreen(false, true);
    else super.onBackPressed();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Handled in place in portrait/landscape. In PiP the layout is the small
    // floating window's own, so we leave fullscreen alone there.
    if (inPip()) {
      applyLayout();
      return;
    }
    // The device orientation decides fullscreen, so turning the phone sideways enters it and
    // turning it upright leaves it.
    fullscreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
    applyLayout();
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    // Home pressed while the channel plays — slip into the floating window
    // rather than stopping the live stream.
    if (player != null && player.isPlaying()) enterPip();
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPip, newConfig);
    if (isInPip) {
      // The system window has no room for scrims and buttons.
      controls.animate().cancel();
      controls.setVisibility(GONE);
      controlsShown = false;
    } else {
      // After PiP the window may come back in either orientation, so fullscreen is re-derived.
      // showControls(true) then auto-hides the controls after HIDE_MS if playback is running.
      fullscreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
      showControls(true);
    }
    applyLayout();
  }

  // ---------------------------------------------------------------------------
  // Player
  // ---------------------------------------------------------------------------

  private void initPlayer() {
    // Every HTTP request gets the shared user agent, a 15 s connect and 20 s read timeout, and a
    // fixed Referer header. Redirects between http and https are followed.
    DefaultHttpDataSource.Factory data = new DefaultHttpDataSource.Factory()
        .setUserAgent(Net.UA)
        .setConnectTimeoutMs(15000)
        .setReadTimeoutMs(20000)
        .setAllowCrossProtocolRedirects(true)
        .setDefaultRequestProperties(java.util.Collections.singletonMap("Referer", "https://player.castr.com/"));

    // Chunkless preparation lets HLS prepare from the playlist alone when it declares its codecs,
    // without first downloading a segment.
    hls = new HlsMediaSource.Factory(data).setAllowChunklessPreparation(true);

    player = new ExoPlayer.Builder(this).build();
    // The true flag hands audio focus handling to ExoPlayer, so other apps taking focus pause or
    // duck the stream.
    player.setAudioAttributes(
        new androidx.media3.common.AudioAttributes.Builder()
            .setUsage(androidx.media3.common.C.USAGE_MEDIA)
            .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MOVIE)
            .build(),
        true);
    // Playback pauses when audio output becomes noisy, for example when headphones are unplugged.
    player.setHandleAudioBecomingNoisy(true);
    player.setVideoSurfaceView(surface);
    player.setVolume(muted ? 0f : 1f);
    player.addListener(this);

    load();
  }

  private void load() {
    // With no player, a newly resolved url is only kept in the field, and the next initPlayer uses
    // it.
    if (player == null) return;
    // The live-edge target keeps the stream a little behind the newest
    // segment, leaving some buffer.
    MediaItem item = new MediaItem.Builder()
        .setUri(url)
        .setMimeType(MimeTypes.APPLICATION_M3U8)
        .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
            .setTargetOffsetMs(15000)
            .build())
        .build();
    // Setting a new source replaces the previous one. resolveSource relies on this to switch
    // addresses without rebuilding the player.
    player.setMediaSource(hls.createMediaSource(item));
    player.prepare();
    player.setPlayWhenReady(true);
    spinner.setVisibility(VISIBLE);
  }

  private void releasePlayer() {
    if (player == null) return;
    // The listener is removed before release so that no callback reaches this activity from a
    // player being torn down.
    player.removeListener(this);
    player.release();
    player = null;
    // The poster covers the stage again until onRenderedFirstFrame fires for the next player.
    poster.setVisibility(VISIBLE);
    // With the player now null, updateButtons shows the play icon and a lit LIVE badge.
    updateButtons();
  }

  /**
   * Used by the retry button, retryTask, togglePlay and goLive. An existing player is rejoined at
   * the live edge and re-prepared, which restarts it after it went idle on an error.
   */
  private void retryNow() {
    handler.removeCallbacks(retryTask);
    errorBox.setVisibility(GONE);
    if (player == null) {
      initPlayer();
    } else {
      spinner.setVisibility(VISIBLE);
      player.seekToDefaultPosition();
      player.prepare();
      player.setPlayWhenReady(true);
    }
  }

  /** Replaces the stream address with a freshly resolved one (see [Live.resolve]). */
  private void resolveSource() {
    if (resolving) return;
    resolving = true;
    // Live.resolve runs off the UI thread. Its result is applied back on the UI thread, where the
    // flags and views are read.
    new Thread(() -> {
      String fallback = Live.resolve(getApplicationContext());
      runOnUiThread(() -> {
        resolving = false;
        // A null or unchanged address changes nothing. The errors count is left as it is, so the
        // retry already scheduled still runs.
        if (destroyed || fallback == null || fallback.equals(url)) return;
        url = fallback;
        if (player != null) {
          handler.removeCallbacks(retryTask);
          errorBox.setVisibility(GONE);
          load();
        }
      });
    }).start();
  }

  // ---------------------------------------------------------------------------
  // Player callbacks
  // ---------------------------------------------------------------------------

  @Override
  public void onPlaybackStateChanged(int state) {
    // The spinner shows only while buffering. IDLE, READY and ENDED all hide it.
    spinner.setVisibility(state == Player.STATE_BUFFERING ? VISIBLE : GONE);
    if (state == Player.STATE_READY) {
      // Reaching READY resets the failure count, so the next outage again gets the quick 1.5 s
      // retry first.
      errors = 0;
      errorBox.setVisibility(GONE);
    } else if (state == Player.STATE_ENDED) {
      // A live stream should never end; treat it as an outage.
      showError();
      handler.removeCallbacks(retryTask);
      handler.postDelayed(retryTask, RETRY_MS);
    }
    updateButtons();
  }

  @Override
  public void onIsPlayingChanged(boolean isPlaying) {
    updateButtons();
    // While playing, the controls fade after HIDE_MS. When playback stops outside PiP, they come
    // back and stay up.
    if (isPlaying) scheduleHide();
    else if (!inPip()) showControls(false);
  }

  @Override
  public void onRenderedFirstFrame() {
    poster.setVisibility(GONE);
  }

  @Override
  public void onVideoSizeChanged(VideoSize size) {
    if (size.width > 0 && size.height > 0) {
      // The display ratio includes non-square pixels. For example, 1440×1080 with a pixel ratio of
      // 1.333 gives 1440×1.333/1080 ≈ 1.778, which is 16:9. Zero sizes, reported before the format
      // is known, are ignored.
      frame.setRatio(size.width * size.pixelWidthHeightRatio / size.height);
    }
  }

  @Override
  public void onPlayerError(PlaybackException error) {
    if (player == null) return;
    // Falling behind the live window is not counted as a failure and never shows the offline box.
    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
      // Fell behind the live window — just re-join the live edge.
      player.seekToDefaultPosition();
      player.prepare();
      return;
    }
    // A source failure may mean the address no longer works — look up a
    // fresh one alongside the retry.
    errors++;
    // These three codes suggest the address itself is bad, so a new one is looked up while the
    // timed retry also runs. Whichever finishes first restarts playback.
    if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
        || error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
        || error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED) {
      resolveSource();
    }
    handler.removeCallbacks(retryTask);
    // Trace: the first error sets errors to 1, so the spinner shows and a retry follows after 1.5
    // s. If that retry fails before READY, errors becomes 2, the offline box appears, and retries
    // follow every RETRY_MS until playback reaches READY.
    if (errors == 1) {
      // One quiet retry first.
      spinner.setVisibility(VISIBLE);
      handler.postDelayed(retryTask, 1500);
    } else {
      showError();
      handler.postDelayed(retryTask, RETRY_MS);
    }
  }

  // ---------------------------------------------------------------------------
  // Actions
  // ---------------------------------------------------------------------------

  private void togglePlay() {
    if (player == null) {
      retryNow();
      return;
    }
    int state = player.getPlaybackState();
    // An idle or ended player cannot simply resume, so it is restarted the same way as a retry.
    if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
      retryNow();
      return;
    }
    // playWhenReady counts as playing, so tapping during buffering pauses instead of queueing a
    // second play.
    if (player.isPlaying() || player.getPlayWhenReady()) {
      player.pause();
    } else {
      // Resuming after a long pause: jump back to live rather than resume DVR.
      long offset = player.getCurrentLiveOffset();
      // The threshold is 120000 ms. For example, after a three-minute pause the offset is about
      // 195 s, so the player jumps to the live edge. After a 30 s pause it resumes where it
      // stopped.
      if (offset != C.TIME_UNSET && offset > 120000) player.seekToDefaultPosition();
      player.play();
    }
    scheduleHide();
  }

  private void toggleMute() {
    muted = !muted;
    // The setting is saved at once. With no player, the muted field still reaches the next player
    // through initPlayer.
    store.putStr("live_muted", muted ? "1" : "0");
    if (player != null) player.setVolume(muted ? 0f : 1f);
    updateButtons();
    scheduleHide();
  }

  private void goLive() {
    if (player == null) {
      retryNow();
      return;
    }
    player.seekToDefaultPosition();
    player.play();
    // Refreshes the badge now instead of waiting up to a second for the tick.
    updateLiveBadge();
    scheduleHide();
  }

  /** Switches between fullscreen (landscape) and the portrait layout. */
  private void setFullscreen(boolean on, boolean byUser) {
    fullscreen = on;
    if (byUser) {
      // Rotate deliberately, then give rotation back after a moment.
      handler.removeCallbacks(unlockTask);
      // SENSOR_LANDSCAPE and SENSOR_PORTRAIT lock the orientation family but still allow either
      // rotation within it.
      setRequestedOrientation(on
          ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
          : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      // Only leaving fullscreen gives rotation back, after 2.5 s, so the user has time to turn the
      // phone upright. Entering fullscreen keeps the landscape lock until it is left.
      if (!on) handler.postDelayed(unlockTask, 2500);
    }
    applyLayout();
    scheduleHide();
  }

  private boolean pipSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
  }

  private boolean inPip() {
    return isInPictureInPictureMode();
  }

  private void enterPip() {
    if (!pipSupported()) return;
    try {
      // Clamp to the platform's accepted range so an odd frame ratio falls
      // back to 16:9 instead of being rejected.
      float r = frame.ratio;
      // Ratios outside 0.45 to 2.3 fall back to 16:9. Others are kept to three decimals. For
      // example, 1.7778 becomes 1778/1000.
      android.util.Rational ratio = (r > 2.3f || r < 0.45f)
          ? new android.util.Rational(16, 9)
          : new android.util.Rational(Math.round(r * 1000), 1000);
      enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(ratio).build());
    } catch (Exception ignored) {
      // PiP unavailable at the moment — playback simply continues.
    }
  }

  private void share() {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, L.t("brand"));
    intent.putExtra(Intent.EXTRA_TEXT,
        L.t("share_live_text") + " 📺\n"
        + "https://channel.example/#live");
    try {
      // Errors starting the chooser are ignored, so nothing changes on screen.
      startActivity(Intent.createChooser(intent, L.t("share_channel")));
    } catch (Exception ignored) {
    }
  }

  // ---------------------------------------------------------------------------
  // Controls visibility
  // ---------------------------------------------------------------------------

  private void showControls(boolean autoHide) {
    // There is no room for scrims and buttons inside the floating window.
    if (inPip()) return;
    controlsShown = true;
    // Cancelling stops a fade-out that is still running. The new animation then returns alpha to 1
    // from wherever the fade left it.
    controls.animate().cancel();
    controls.setVisibility(VISIBLE);
    controls.animate().alpha(1f).setDuration(150).start();
    handler.removeCallbacks(hideTask);
    if (autoHide) scheduleHide();
    updateMutedChip();
  }

  private void scheduleHide() {
    // The pending hide is always dropped first, so each interaction restarts the full HIDE_MS
    // window.
    handler.removeCallbacks(hideTask);
    // Auto-hide only while something is playing.
    if (player != null && player.isPlaying()) {
      handler.postDelayed(hideTask, HIDE_MS);
    }
  }

  private void hideControls(boolean force) {
    // Unless forced, never hide while there is nothing playing.
    if (!force && (player == null || !player.isPlaying())) return;
    controlsShown = false;
    handler.removeCallbacks(hideTask);
    controls.animate().cancel();
    controls.animate().alpha(0f).setDuration(220).withEndAction(() -> {
      // controlsShown is checked again because showControls may run during the 220 ms fade. In
      // that case the layer stays visible.
      if (!controlsShown) controls.setVisibility(GONE);
    }).start();
    updateMutedChip();
  }

  private void toggleControls() {
    // Stage taps land here only when nothing above them takes the tap. The controls layer hides
    // itself on its own tap, so in practice this mostly shows hidden controls.
    if (controlsShown && controls.getVisibility() == VISIBLE) hideControls(true);
    else showControls(true);
  }

  private void updateButtons() {
    // Guards calls made before buildUi has created the buttons.
    if (playBtn == null) return;
    // Buffering with playWhenReady set counts as playing, so the pause icon stays while the
    // spinner runs.
    boolean playing = player != null
        && player.getPlayWhenReady()
        && player.getPlaybackState() != Player.STATE_IDLE
        && player.getPlaybackState() != Player.STATE_ENDED;
    int res = playing ? R.drawable.ic_pause : R.drawable.ic_play;
    playBtn.setImageResource(res);
    centerBtn.setImageResource(res);
    playBtn.setContentDescription(L.t(playing ? "pause" : "play"));
    centerBtn.setContentDescription(playBtn.getContentDescription());
    // INVISIBLE rather than GONE keeps the centre button's space, and the spinner and the button
    // never overlap in the middle.
    centerBtn.setVisibility(spinner.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);

    muteBtn.setImageResource(muted ? R.drawable.ic_volume_off : R.drawable.ic_volume_up);
    muteBtn.setContentDescription(L.t(muted ? "unmute" : "mute"));
    fullBtn.setImageResource(fullscreen ? R.drawable.ic_fullscreen_exit : R.drawable.ic_fullscreen);
    fullBtn.setContentDescription(
        L.t(fullscreen ? "exit_fullscreen" : "fullscreen"));

    updateMutedChip();
    updateLiveBadge();
  }

  /** The "muted" hint that survives the auto-hide of the controls. */
  private void updateMutedChip() {
    if (mutedChip == null) return;
    // The chip shows only when muted, with the controls hidden and outside PiP. Otherwise the mute
    // button or the small window covers it.
    boolean show = muted && !controlsShown && !inPip();
    mutedChip.setVisibility(show ? VISIBLE : GONE);
  }

  private void updateLiveBadge() {
    if (liveBtn == null) return;
    // Within 35s of the live edge counts as live; further behind, or paused,
    // the badge dims and acts as "go live".
    boolean atEdge = player == null || !player.isCurrentMediaItemLive()
        || player.getCurrentLiveOffset() == C.TIME_UNSET
        || player.getCurrentLiveOffset() < 35000;
    // Any paused state dims the badge, whatever the offset.
    if (player != null && !player.getPlayWhenReady()) atEdge = false;
    liveBtn.setText((atEdge ? "●  " : "◉  ") + L.t("live"));
    liveBtn.setTextColor(atEdge ? WHITE : 0xCCFFFFFF);
    liveBtn.setBackground(Ui.round(atEdge ? RED : 0x4DFFFFFF, Ui.dp(this, 50)));
    liveBtn.setContentDescription(L.t("go_live"));
    if (centerBtn != null) {
      // The tick also refreshes the centre button, which covers spinner changes from load that are
      // not followed by updateButtons.
      centerBtn.setVisibility(spinner.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
    }
  }

  private void showError() {
    spinner.setVisibility(GONE);
    errorBox.setVisibility(VISIBLE);
    // Passing false keeps the controls up with no auto-hide, so the offline box is not left
    // without its bars.
    showControls(false);
  }

  // ---------------------------------------------------------------------------
  // Layout
  // ---------------------------------------------------------------------------

  private void applyLayout() {
    // PiP uses the fullscreen layout, which hides the info column and lets the stage fill the
    // small window.
    boolean fs = fullscreen || inPip();
    info.setVisibility(fs ? GONE : VISIBLE);
    // Fullscreen/landscape: the stage fills the whole display.
    // Portrait: a 16:9 window under the status bar.
    stage.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        fs ? ViewGroup.LayoutParams.MATCH_PARENT : portraitHeight()));

    View decor = getWindow().getDecorView();
    if (fs) {
      // Sticky immersive mode hides the status and navigation bars. A swipe brings them back for a
      // moment without leaving the mode.
      decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      root.setBackgroundColor(Color.BLACK);
      Edge.colors(this, Color.BLACK, Color.BLACK, false);
    } else {
      // Replacing the flags also clears the immersive ones set above. The light navigation bar
      // flag is used only for a light palette on API 26 and above.
      decor.setSystemUiVisibility(Build.VERSION.SDK_INT >= 26 && !palette.dark
          ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
      root.setBackgroundColor(palette.bg);
      Edge.colors(this, Color.BLACK, palette.dark ? palette.bg : WHITE, !palette.dark);
    }

    // Bars keep away from the display edges; wider in fullscreen.
    int sideH = Ui.dp(this, fs ? 14 : 4);
    topBar.setPadding(sideH, Ui.dp(this, fs ? 10 : 4), sideH, Ui.dp(this, 22));
    bottomBar.setPadding(sideH, Ui.dp(this, 22), sideH,
        Ui.dp(this, fs ? 10 : 2));
    updateButtons();
  }

  private int portraitHeight() {
    // Reads the width at call time, so applyLayout gets the portrait height for the current
    // orientation after a rotation.
    return Math.round(getResources().getDisplayMetrics().widthPixels * 9f / 16f);
  }

  private void buildUi() {
    root = Ui.vbox(this);
    root.setBackgroundColor(palette.bg);

    // --- stage: the video + its chrome ----------------------------------------
    stage = new FrameLayout(this);
    stage.setBackgroundColor(Color.BLACK);
    root.addView(stage, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, portraitHeight()));

    // The frame adopts the video's real aspect once known; until then 16:9.
    frame = new AspectFrame(this);
    surface = new SurfaceView(this);
    frame.addView(surface, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    stage.addView(frame, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

    poster = new ImageView(this);
    poster.setImageResource(R.drawable.brand_mark);
    poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
    poster.setAlpha(0.85f);
    stage.addView(poster, new FrameLayout.LayoutParams(Ui.dp(this, 88), Ui.dp(this, 88), Gravity.CENTER));

    spinner = new ProgressBar(this);
    spinner.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(palette.gold));
    stage.addView(spinner, new FrameLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52), Gravity.CENTER));

    // --- controls -------------------------------------------------------------
    controls = buildControls();
    stage.addView(controls, new FrameLayout.LayoutParams(-1, -1));

    // Muted hint: visible even while the controls auto-hide.
    mutedChip = Ui.text(this, L.t("muted_hint"), 12, WHITE, true);
    android.graphics.drawable.Drawable muteIcon =
        getResources().getDrawable(R.drawable.ic_volume_off).mutate();
    muteIcon.setColorFilter(WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
    muteIcon.setBounds(0, 0, Ui.dp(this, 16), Ui.dp(this, 16));
    mutedChip.setCompoundDrawablesRelative(muteIcon, null, null, null);
    mutedChip.setCompoundDrawablePadding(Ui.dp(this, 6));
    mutedChip.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
    Ui.clickable(mutedChip, Ui.round(0x99000000, Ui.dp(this, 50)), 0x33FFFFFF, v -> toggleMute());
    FrameLayout.LayoutParams chip = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.BOTTOM);
    chip.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 12));
    chip.setMarginStart(Ui.dp(this, 12));
    stage.addView(mutedChip, chip);

    errorBox = buildError();
    stage.addView(errorBox, new FrameLayout.LayoutParams(-1, -1));

    stage.setOnClickListener(v -> toggleControls());

    // --- information (portrait only) ------------------------------------------
    info = buildInfo();
    // Height 0 with weight 1 gives the info column all the space left below the stage.
    root.addView(info, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
  }

  private ImageView ctl(int res, View.OnClickListener on) {
    ImageView b = Ui.iconButton(this, res, WHITE, 0x44FFFFFF, on);
    b.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46)));
    return b;
  }

  private FrameLayout buildControls() {
    FrameLayout c = new FrameLayout(this);
    // A tap on an empty part of the visible controls hides them at once, even while paused.
    c.setOnClickListener(v -> hideControls(true));

    // --- top bar ---------------------------------------------------------------
    topBar = Ui.hbox(this);
    topBar.setGravity(Gravity.CENTER_VERTICAL);
    topBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{0xB3000000, 0x00000000}));
    ImageView back = ctl(R.drawable.ic_arrow_back, v -> onBackPressed());
    back.setContentDescription(L.t("back"));
    // When L.rtl() is true, the arrow is mirrored to point the other way.
    if (L.rtl()) back.setRotationY(180f);
    topBar.addView(back);
    // A direct route back to the home tab.
    ImageView home = ctl(R.drawable.ic_home, v -> {
      Intent i = new Intent(this, MainActivity.class);
      // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and drops everything above it.
      // finish then closes this screen.
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      i.putExtra("go_home", true);
      startActivity(i);
      finish();
    });
    home.setContentDescription(L.t("tab_home"));
    topBar.addView(home);

    TextView title = Ui.text(this, L.t("live_title"), 15.5f, WHITE, true);
    title.setSingleLine(true);
    title.setEllipsize(android.text.TextUtils.TruncateAt.END);
    title.setShadowLayer(4, 0, 1, 0x99000000);
    title.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 6), 0);
    // Zero width with weight 1 makes the title take the space between the buttons and ellipsize
    // when it is too long.
    topBar.addView(title, Ui.lp(0, -2, 1));

    ImageView share = ctl(R.drawable.ic_share, v -> share());
    share.setContentDescription(L.t("share_channel"));
    topBar.addView(share);
    c.addView(topBar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

    // --- centre play/pause ------------------------------------------------------
    centerBtn = new ImageView(this);
    centerBtn.setImageResource(R.drawable.ic_pause);
    centerBtn.setColorFilter(WHITE);
    int pad = Ui.dp(this, 16);
    centerBtn.setPadding(pad, pad, pad, pad);
    Ui.clickable(centerBtn, Ui.round(0x73000000, Ui.dp(this, 40)), 0x44FFFFFF, v -> togglePlay());
    c.addView(centerBtn, new FrameLayout.LayoutParams(Ui.dp(this, 68), Ui.dp(this, 68), Gravity.CENTER));

    // --- bottom bar --------------------------------------------------------------
    bottomBar = Ui.hbox(this);
    bottomBar.setGravity(Gravity.CENTER_VERTICAL);
    bottomBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
        new int[]{0xB3000000, 0x00000000}));
    playBtn = ctl(R.drawable.ic_pause, v -> togglePlay());
    bottomBar.addView(playBtn);
    muteBtn = ctl(R.drawable.ic_volume_up, v -> toggleMute());
    bottomBar.addView(muteBtn);

    // The initial look is replaced by updateLiveBadge, which sets the text, colour and background.
    liveBtn = Ui.text(this, "●  " + L.t("live"), 12, WHITE, true);
    liveBtn.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 5));
    liveBtn.setOnClickListener(v -> goLive());
    LinearLayout.LayoutParams liveLp = Ui.lpm(this, -2, -2, 6, 0, 6, 0);
    bottomBar.addView(liveBtn, liveLp);

    View spacer = new View(this);
    // The weighted spacer pushes the PiP and fullscreen buttons to the end of the bar.
    bottomBar.addView(spacer, Ui.lp(0, 1, 1));

    // The PiP button exists only where pipSupported is true, so enterPip never needs to be reached
    // without support.
    if (pipSupported()) {
      ImageView pip = ctl(R.drawable.ic_pip, v -> enterPip());
      pip.setContentDescription(L.t("pip"));
      bottomBar.addView(pip);
    }
    fullBtn = ctl(R.drawable.ic_fullscreen, v -> setFullscreen(!fullscreen, true));
    bottomBar.addView(fullBtn);
    c.addView(bottomBar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

    return c;
  }

  private LinearLayout buildError() {
    LinearLayout box = Ui.vbox(this);
    box.setGravity(Gravity.CENTER);
    box.setBackgroundColor(0xE6000000);
    box.setPadding(Ui.dp(this, 24), Ui.dp(this, 12), Ui.dp(this, 24), Ui.dp(this, 12));
    // The box itself must swallow the tap — otherwise it falls through to the
    // stage and toggles the controls.
    box.setClickable(true);

    box.addView(Ui.icon(this, R.drawable.ic_live_tv, palette.gold, 40));

    TextView title = Ui.text(this, L.t("stream_offline"), 15.5f, WHITE, true);
    title.setGravity(Gravity.CENTER);
    title.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 2));
    box.addView(title);

    TextView body = Ui.text(this, L.t("stream_offline_m"), 12.5f, 0xB3FFFFFF, false);
    body.setGravity(Gravity.CENTER);
    box.addView(body);

    TextView retry = Ui.text(this, L.t("retry"), 14, 0xFF1B1204, true);
    retry.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 8));
    Ui.clickable(retry, Ui.round(palette.gold, Ui.dp(this, 50)), 0x33000000, v -> retryNow());
    box.addView(retry, Ui.lpm(this, -2, -2, 0, 12, 0, 0));

    // Starts hidden. showError makes it visible, and retryNow, resolveSource and READY hide it
    // again.
    box.setVisibility(GONE);
    return box;
  }

  // ---------------------------------------------------------------------------
  // Information (portrait column)
  // ---------------------------------------------------------------------------

  private ScrollView buildInfo() {
    ScrollView scroll = new ScrollView(this);
    // fillViewport stretches the column to at least the visible height when the content is short.
    scroll.setFillViewport(true);

    LinearLayout col = Ui.vbox(this);
    col.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 24));
    scroll.addView(col);

    // Channel identity card — logo, name, tagline, on-air badge.
    LinearLayout card = Ui.card(this, palette);
    LinearLayout head = Ui.hbox(this);
    head.setGravity(Gravity.CENTER_VERTICAL);

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.brand_logo);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setClipToOutline(true);
    logo.setBackground(Ui.round(palette.gold, Ui.dp(this, 10)));
    int lp = Ui.dp(this, 2);
    logo.setPadding(lp, lp, lp, lp);
    head.addView(logo, Ui.lp(Ui.dp(this, 56), Ui.dp(this, 70)));

    LinearLayout text = Ui.vbox(this);
    text.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 4), 0);
    TextView name = Ui.text(this, L.t("brand"), 21, palette.text, true);
    name.setTypeface(Ui.amiri(this), Typeface.BOLD);
    text.addView(name);
    text.addView(Ui.text(this, L.t("brand_tagline"), 13, palette.gold, true));
    TextView badge = Ui.text(this, "●  " + L.t("live_247"), 11.5f, WHITE, true);
    badge.setPadding(Ui.dp(this, 10), Ui.dp(this, 3), Ui.dp(this, 10), Ui.dp(this, 4));
    badge.setBackground(Ui.round(RED, Ui.dp(this, 50)));
    text.addView(badge, Ui.lpm(this, -2, -2, 0, 6, 0, 0));
    head.addView(text, Ui.lp(0, -2, 1));
    card.addView(head);
    col.addView(card);

    // Actions.
    LinearLayout actions = Ui.hbox(this);
    actions.addView(Ui.button(this, palette, L.t("share_channel"),
        R.drawable.ic_share, true, v -> share()), Ui.lp(0, -2, 1));
    // A fixed 10 dp gap sits between the two equally weighted buttons.
    actions.addView(new View(this), Ui.lp(Ui.dp(this, 10), 1));
    actions.addView(Ui.button(this, palette, L.t("fullscreen"),
        R.drawable.ic_fullscreen, false, v -> setFullscreen(true, true)), Ui.lp(0, -2, 1));
    col.addView(actions, Ui.lpm(this, -1, -2, 0, 12, 0, 0));

    // About the channel.
    LinearLayout about = Ui.card(this, palette);
    about.addView(Ui.section(this, palette, L.t("about_channel")));
    TextView desc = Ui.text(this, L.t("live_desc"), 14, palette.text2, false);
    desc.setLineSpacing(0, 1.35f);
    desc.setPadding(0, Ui.dp(this, 6), 0, 0);
    about.addView(desc);
    col.addView(about, Ui.lpm(this, -1, -2, 0, 12, 0, 0));

    // Link to the channel's website.
    col.addView(Ui.button(this, palette, L.t("visit_site") + " · channel.example",
            R.drawable.ic_public, false, v -> Ui.openExternal(this, "https://channel.example/")),
        Ui.lpm(this, -1, -2, 0, 12, 0, 0));

    return scroll;
  }

  // ---------------------------------------------------------------------------
  // Video frame
  // ---------------------------------------------------------------------------

  /** A rectangle that holds the video's real aspect ratio, centred. */
  static final class AspectFrame extends FrameLayout {
    float ratio = 16f / 9f;

    AspectFrame(Context context) {
      super(context);
    }

    void setRatio(float r) {
      // Non-positive ratios and changes of 0.01 or less are ignored, so small rounding differences
      // do not trigger a new layout.
      if (r > 0 && Math.abs(r - ratio) > 0.01f) {
        ratio = r;
        requestLayout();
      }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int w = MeasureSpec.getSize(widthMeasureSpec);
      int h = MeasureSpec.getSize(heightMeasureSpec);
      // With no size to fit into yet, normal measuring is used.
      if (w == 0 || h == 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      // Fit inside the stage while honouring the ratio — "contain", never crop.
      if ((float) w / h > ratio) w = Math.round(h * ratio);
      else h = Math.round(w / ratio);
      super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }
  }
}
