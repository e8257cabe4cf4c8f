package com.obvotor.footballwall;

import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays a native (HLS) stream with Media3 ExoPlayer, exposed to the web layer.
 *
 * The optional Referer and User-Agent are sent through the HTTP data source.
 *
 * play() opens the stream in an ExoPlayer PlayerView placed beneath the
 * Capacitor WebView, whose background is made transparent. stop() stops the
 * player and clears its media items.
 *
 * Events sent to JS ("state"), with width/height once a player exists:
 *   { state: "buffering" }                 player is (re)buffering
 *   { state: "playing" }                   playback is actually advancing
 *   { state: "ended" }                     end of stream
 *   { state: "error", message }            unrecoverable player error
 */
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

  private ExoPlayer player;
  private PlayerView view;

  /**
   * Builds the player and its view once, on the UI thread; later calls reuse both.
   */
  private void ensurePlayer() {
    if (player != null) return;

    DefaultTrackSelector selector = new DefaultTrackSelector(getContext());
    // Tunnelling hands sync to the hardware audio/video pipeline when the
    // device supports it.
    selector.setParameters(
      selector.buildUponParameters().setTunnelingEnabled(true));

    // Decoder fallback lets a stream start on another decoder when the preferred one fails to
    // initialise.
    player = new ExoPlayer.Builder(
        getContext(),
        new DefaultRenderersFactory(getContext()).setEnableDecoderFallback(true))
      .setTrackSelector(selector)
      .build();

    player.addListener(new Player.Listener() {
      @Override
      public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_BUFFERING) emit("buffering", null);
        else if (playbackState == Player.STATE_ENDED) emit("ended", null);
        // Ready and actually progressing.
        else if (playbackState == Player.STATE_READY && player.isPlaying()) emit("playing", null);
      }

      @Override
      public void onIsPlayingChanged(boolean isPlaying) {
        // Only report "playing" when playback actually moves.
        if (isPlaying) emit("playing", null);
      }

      @Override
      public void onPlayerError(PlaybackException error) {
        // Recoverable: behind the live window — seek back to live and resume.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
          // The error leaves the player idle, so it jumps to the default position (the live edge
          // for live HLS) and prepares again. No "error" event is sent.
          player.seekToDefaultPosition();
          player.prepare();
          return;
        }
        emit("error", error.getErrorCodeName() + ": " + error.getMessage());
      }
    });

    WebView webView = getBridge().getWebView();
    // This assumes the WebView's parent stacks its children like a FrameLayout.
    ViewGroup parent = (ViewGroup) webView.getParent();

    view = new PlayerView(getContext());
    view.setUseController(false);          // no native controls
    view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    view.setShutterBackgroundColor(Color.BLACK);
    // The old frame is cleared on reset, so the black shutter shows between streams.
    view.setKeepContentOnPlayerReset(false);
    view.setFocusable(false);              // never steal TV remote focus
    view.setPlayer(player);

    // Layer the player beneath the web UI (index 0) and make the page
    // background transparent so the player shows through.
    parent.addView(view, 0,
      new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    // Without this, the opaque WebView would hide the player.
    webView.setBackgroundColor(Color.TRANSPARENT);
  }

  private void emit(String eventState, String message) {
    // Reports the actual decoded video size along with the state.
    JSObject data = new JSObject();
    data.put("state", eventState);
    if (message != null) data.put("message", message);
    if (player != null) {
      VideoSize size = player.getVideoSize();
      data.put("width", size.width);     // 0/0 until decoded
      data.put("height", size.height);
    }
    notifyListeners("state", data);
  }

  @PluginMethod
  public void play(PluginCall call) {
    String url = call.getString("url");
    // Only a missing url is rejected; an empty string goes through to the player.
    if (url == null) { call.reject("url is required"); return; }
    String referrer = call.getString("referrer");
    String userAgent = call.getString("userAgent");

    // ExoPlayer must be used from the thread it was built on, which is the main thread here.
    getActivity().runOnUiThread(() -> {
      ensurePlayer();

      Map<String, String> headers = new HashMap<>();
      if (referrer != null && !referrer.isEmpty()) headers.put("Referer", referrer);

      // Timeouts are 15 s to connect and 20 s between reads.
      DefaultHttpDataSource.Factory dataSource =
        new DefaultHttpDataSource.Factory()
          .setAllowCrossProtocolRedirects(true)
          .setConnectTimeoutMs(15000)
          .setReadTimeoutMs(20000)
          .setDefaultRequestProperties(headers);
      if (userAgent != null && !userAgent.isEmpty()) dataSource.setUserAgent(userAgent);

      MediaItem item = new MediaItem.Builder()
        .setUri(Uri.parse(url))
        .setMimeType(MimeTypes.APPLICATION_M3U8)
        .build();

      // Any current stream is dropped first, so calling play() again switches streams.
      player.stop();
      player.clearMediaItems();
      player.setMediaSource(new HlsMediaSource.Factory(dataSource).createMediaSource(item));
      player.setPlayWhenReady(true);
      player.prepare();
      // This resolves once preparation starts; playback progress arrives only through "state"
      // events.
      call.resolve();
    });
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // The player is stopped but not released, so it and its view are reused by the next play().
      if (player != null) { player.stop(); player.clearMediaItems(); }
      call.resolve();
    });
  }

  @Override
  protected void handleOnPause() {
    // Stop decoding while backgrounded.
    if (player != null) player.stop();
  }

  @Override
  protected void handleOnResume() {
    // The media item survives a pause-time stop, but not the plugin's stop(). A stream stopped
    // from JS therefore stays stopped.
    if (player != null && player.getMediaItemCount() > 0) {
      player.seekToDefaultPosition(); // live edge: never resume from the pause point
      player.prepare();
      player.play();
    }
  }

  @Override
  protected void handleOnDestroy() {
    if (player != null) { player.release(); player = null; }
  }
}
