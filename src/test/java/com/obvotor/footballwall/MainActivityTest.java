/*
 * Robolectric tests drive MainActivity as its page would, posting Capacitor messages to the
 * WebView's "androidBridge" interface and reading the replies and events that the Page shadow
 * records from evaluateJavascript. A local HttpServer serves playlist and segment bytes from an
 * in-memory map and logs each request's URI, Referer and User-Agent, so tests can check what the
 * player fetched and with which headers. Each test builds a fresh activity subscribed to "state"
 * events, then advances the main looper with until() while playback runs on other threads.
 * Teardown destroys the activity, stops the server and clears the decoder cache.
 */
package com.obvotor.footballwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Page.class)
public class MainActivityTest {

  /** Keeps the scripts that the app runs in the page: Capacitor's replies and events. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    /**
     * Static because Robolectric creates the shadow instances itself and the static received()
     * must read it; start() empties it, since it would otherwise carry text from earlier tests.
     */
    static final StringBuffer scripts = new StringBuffer();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // Calling super keeps ShadowWebView's record of the last callback, which the back-key test
      // answers through getLastEvaluatedJavascriptCallback.
      super.evaluateJavascript(script, callback);
      scripts.append(script).append('\n');
    }
  }

  /**
   * Keyed by request path without the query, and concurrent because the server thread reads it
   * while tests replace entries; requests is likewise appended from that thread.
   */
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final StringBuffer requests = new StringBuffer();
  private HttpServer server;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  private int calls;

  @Before
  public void start() throws Exception {
    Page.scripts.setLength(0);
    for (String name : new String[] {"stream.m3u8", "seg.ts"}) {
      files.put("/" + name, Files.readAllBytes(Path.of("src/test/resources/stream", name)));
    }
    // Port 0 lets the system pick a free port, which play() reads back from getAddress().
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.append(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Referer")
        + " " + exchange.getRequestHeaders().getFirst("User-Agent") + "\n");
      // getPath() drops the query, so "/seg.ts?0" and "/seg.ts?9" both serve the "/seg.ts" entry
      // while the log keeps the full URI.
      byte[] body = files.get(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // The device's WebView, which Capacitor's bridge asks for its version.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // setup() runs create, start and resume, so the bridge and its WebView exist before the lines
    // below.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    // Without this listener the plugin's "state" events would never reach the page; it takes
    // callbackId 1.
    call("addListener", "{\"eventName\":\"state\"}");
  }

  @After
  public void stop() {
    // A player left running would touch the next test's decoders.
    if (!activity.isDestroyed()) controller.pause().stop().destroy();
    server.stop(0);
    // The error test registers an "aac" codec; cached decoder lists would otherwise leak that
    // codec into later tests.
    MediaCodecUtil.clearDecoderInfoCache();
  }

  /** Sends a call as the page does. */
  private void call(String method, String options) {
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\",\"callbackId\":\"" + ++calls + "\",\"pluginId\":\"NativePlayer\","
        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
  }

  /**
   * The referrer and user agent given here are what the request log is later searched for.
   */
  private void play(String path) {
    call("play", "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + path
      + "\",\"referrer\":\"http://wall.test/\",\"userAgent\":\"WallTest/1.0\"}");
  }

  /** Whether the page has received the text in Capacitor's replies and events. */
  private static boolean received(String text) {
    // Matches anywhere in every script since the last clear, so one success reply and one event
    // can each be found regardless of order.
    return Page.scripts.indexOf(text) >= 0;
  }

  private static String event(String state) {
    // Width and height stay 0 because no video frames are decoded here.
    return "{\"state\":\"" + state + "\",\"width\":0,\"height\":0}";
  }

  /** Runs the app's clock until the condition holds. */
  private void until(Callable<Boolean> condition) throws Exception {
    // At most 1500 rounds of 20 ms looper time, about 30 s of app clock; the 2 ms real sleep gives
    // the server and loader threads time to progress between rounds.
    for (int i = 0; i < 1500 && !condition.call(); i++) {
      ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
      Thread.sleep(2);
    }
    // Fails the test if the condition never held within the limit.
    assertTrue(condition.call());
  }

  private PlayerView playerView() {
    // The PlayerView is the first child of the WebView's parent, so it is drawn beneath the page.
    return (PlayerView) ((ViewGroup) webView.getParent()).getChildAt(0);
  }

  @Test
  public void launchBuildsTheBridgeWithTheNativePlayer() {
    assertEquals("NativePlayer", activity.getBridge().getPlugin("NativePlayer").getId());
    assertTrue((activity.getWindow().getAttributes().flags
      & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals("Football Wall", activity.getString(R.string.app_name));
  }

  @Test
  public void backAsksThePageOnKeyUpAndMinimisesUnlessItAnswersYes() {
    // The key-down is consumed without asking the page, and a non-back key-up asks nothing either.
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    assertFalse(received("__tvBack"));

    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    assertTrue(received("window.__tvBack()"));
    ShadowWebView page = shadowOf(webView);
    // A "yes" answer keeps the app open; the null answer below, as from a missing handler,
    // minimises it.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"yes\"");
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void playShowsTheStreamBeneathThePageAndReportsItsStates() throws Exception {
    webView.setBackgroundColor(Color.WHITE); // a WebView is opaque until the plugin clears it
    play("/stream.m3u8");
    // "ended" is awaited because the test playlist is finite.
    until(() -> received("\"methodName\":\"play\",\"success\":true") && received(event("ended")));
    int playing = Page.scripts.indexOf(event("playing"));
    assertTrue(playing > 0 && playing < Page.scripts.indexOf(event("ended")));
    assertTrue(requests.indexOf("/seg.ts http://wall.test/ WallTest/1.0\n") >= 0);
    assertEquals(Color.TRANSPARENT, shadowOf(webView).getBackgroundColor());

    PlayerView view = playerView();
    Player player = view.getPlayer();
    // Same bytes under a new path, so the second play is seen in the request log.
    files.put("/other.m3u8", files.get("/stream.m3u8"));
    play("/other.m3u8");
    until(() -> requests.indexOf("/other.m3u8 ") >= 0);
    // A second play reuses both the view and the player instead of building new ones.
    assertSame(view, playerView());
    assertSame(player, view.getPlayer());

    // Empty options produce a rejected call rather than an exception.
    call("play", "{}");
    until(() -> received("\"success\":false,\"error\":{\"message\":\"url is required\"}"));
  }

  @Test
  public void stopKeepsThePlayerAndItsViewForTheNextPlay() throws Exception {
    play("/stream.m3u8");
    until(() -> received(event("playing")));
    Player player = playerView().getPlayer();
    call("stop", "{}");
    until(() -> received("\"methodName\":\"stop\",\"success\":true"));
    // Stop clears the media items yet keeps the player attached to the view.
    assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    assertEquals(0, player.getMediaItemCount());
    assertSame(player, playerView().getPlayer());
    // A stream stopped by the page stays stopped through the activity's pause and resume.
    controller.pause().resume();
    assertEquals(Player.STATE_IDLE, player.getPlaybackState());
  }

  @Test
  public void pauseStopsThePlayerAndResumeGoesBackToTheDefaultPosition() throws Exception {
    play("/stream.m3u8");
    // Waiting for a position above 0 makes the return to 0 after resume meaningful.
    until(() -> received(event("playing")) && playerView().getPlayer().getCurrentPosition() > 0);
    ExoPlayer player = (ExoPlayer) playerView().getPlayer();
    controller.pause();
    assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    controller.resume();
    assertEquals(0, player.getCurrentPosition());
    assertTrue(player.getPlaybackState() != Player.STATE_IDLE && player.getPlayWhenReady());
    controller.pause().stop().destroy();
    // Destroying the activity releases the player.
    assertTrue(player.isReleased());
  }

  @Test
  public void playerErrorsReachThePageUnlessThePlayerFellBehindTheLiveWindow() throws Exception {
    // put returns the real segment bytes, kept to be restored below.
    byte[] segment = files.put("/seg.ts", "not a transport stream".getBytes());
    play("/stream.m3u8");
    // The error code name leads the message; the test matches only its prefix.
    until(() -> received("{\"state\":\"error\",\"message\":\"ERROR_CODE_PARSING_CONTAINER_MALFORMED: "));

    // A decoder lets the player load on after preparing; with no output, it runs dry when loading
    // stops.
    MediaFormat aac = new MediaFormat();
    aac.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setCapabilities(
      CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
    ShadowMediaCodec.addDecoder("aac", new ShadowMediaCodec.CodecConfig(8192, 2048,
      (in, out) -> in.position(in.limit())));
    files.put("/seg.ts", segment);
    // Cleared so the final check sees only scripts from the live run.
    Page.scripts.setLength(0);
    String live = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:";
    // Query suffixes give each segment a distinct URI in the log while serving the same bytes.
    files.put("/live.m3u8", (live + "0\n#EXTINF:1,\nseg.ts?0\n#EXTINF:1,\nseg.ts?1\n").getBytes());
    play("/live.m3u8");
    until(() -> requests.indexOf("/seg.ts?1 ") >= 0);
    // The media sequence jumps from 0 to 9, so the segments the player holds drop out of the live
    // window.
    files.put("/live.m3u8", (live + "9\n#EXTINF:1,\nseg.ts?9\n#EXTINF:1,\nseg.ts?10\n").getBytes());
    until(() -> requests.indexOf("/seg.ts?9 ") >= 0);
    // Falling behind the live window sends no "error" text to the page.
    assertFalse(received("error"));
  }
}
