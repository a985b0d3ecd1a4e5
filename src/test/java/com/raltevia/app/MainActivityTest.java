package com.raltevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.entry.EntryRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import publisher.PublisherStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Table prefix for the seed entry: a host, then a path with its query, then a trailing space so
   * a caller appends the answer as the third field.
   */
  public static final String SEED = "publisher.example /lobby?source=apk ";
  /**
   * The seed redirects to play.example's root, which attribution turns into play.example
   * /lobby?source=apk. That answers with games.example/start?id=7, which gains source=apk and is
   * final.
   */
  static final String[] CHAIN = {
    SEED + "https://play.example/",
    "play.example /lobby?source=apk https://games.example/start?id=7",
    "games.example /start?id=7&source=apk final"
  };
  static final String FINAL = "https://games.example/start?id=7&source=apk";
  static Path table;

  /** Has the publisher stand-in serve these table lines; it is started once for all tests. */
  public static void serve(String... lines) throws Exception {
    if (table == null) {
      table = Files.createTempFile("entries", ".txt");
      PublisherStub.main(new String[] {table.toString()});
    }
    Files.write(table, Arrays.asList(lines));
  }

  /** Builds MainActivity and starts it with its one worker held busy until the latch opens. */
  static ActivityController<MainActivity> startHeld(CountDownLatch held) {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    // Queued before setup, so the load that setup starts waits behind this task on the single
    // worker until the latch opens.
    controller.get().executor.submit(() -> {
      held.await();
      return null;
    });
    return controller.setup();
  }

  /** Waits for the load's worker, then runs what it handed to the UI thread. */
  static MainActivity loaded(MainActivity activity) throws Exception {
    activity.loadFuture.get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  static MainActivity launch(String... lines) throws Exception {
    serve(lines);
    // After setup the load is already running (see launchShowsTheSplash), so loaded only has to
    // wait for it.
    return loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
  }

  /**
   * Minimal WebResourceRequest for calling the client directly; only the URL, the main-frame flag
   * and the gesture flag vary.
   */
  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * Both events carry event time 0, so whether a press is short enough must come from the clock
   * that sleep advances, not from the events. The moved argument shifts the release along x only.
   */
  static void tap(MainActivity activity, float moved, long heldMillis) {
    activity.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    // Under Robolectric this advances the fake clock instead of blocking.
    SystemClock.sleep(heldMillis);
    activity.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 + moved, 10, 0));
  }

  /** Hands a key to the WebView's key listener, which WebView.dispatchKeyEvent passes by here. */
  static void key(MainActivity activity, int action, int code) {
    Object listeners = ReflectionHelpers.getField(activity.webView, "mListenerInfo");
    View.OnKeyListener listener = ReflectionHelpers.getField(listeners, "mOnKeyListener");
    listener.onKey(activity.webView, code, new KeyEvent(action, code));
  }

  static Uri started(MainActivity activity) {
    // Pops the next recorded startActivity intent, so each launch is seen at most once and null
    // comes after the last.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    if (intent == null) return null;
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    return intent.getData();
  }

  @Test
  public void launchShowsTheSplashAndStartsTheLoad() {
    // The latch is never opened, so the load stays pending and what is checked is the state during
    // loading.
    MainActivity activity = startHeld(new CountDownLatch(1)).get();
    assertEquals(View.VISIBLE, activity.splashView.getVisibility());
    assertEquals(View.GONE, activity.offlinePanel.getVisibility());
    assertEquals(activity.getString(R.string.offline), ((TextView) activity.offlinePanel.getChildAt(0)).getText().toString());
    assertFalse(activity.retryButton.isEnabled());
    assertTrue(activity.loading);
    assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" SampleAppAndroid/1.0.5"));
  }

  @Test
  public void resolutionLoadsTheFinalEntryWithTheTwoAllowedHosts() throws Exception {
    MainActivity activity = launch(CHAIN);
    assertEquals(FINAL, shadowOf(activity.webView).getLastLoadedUrl());
    // play.example, the middle hop, is not allowed: only the seed's origin and the final entry's
    // origin are.
    assertEquals(Set.of("https://publisher.example", "https://games.example"), activity.allowedHosts);
    assertEquals(View.GONE, activity.offlinePanel.getVisibility());
    // Retry is enabled again once the load has ended, whatever its outcome.
    assertTrue(activity.retryButton.isEnabled());
  }

  @Test
  public void firstAllowedPageHidesTheSplash() throws Exception {
    MainActivity activity = launch(CHAIN);
    WebViewClient client = shadowOf(activity.webView).getWebViewClient();
    // A finished page on a host outside allowedHosts leaves the splash up.
    client.onPageFinished(activity.webView, "https://play.example/");
    assertEquals(View.VISIBLE, activity.splashView.getVisibility());
    client.onPageFinished(activity.webView, FINAL);
    assertEquals(View.GONE, activity.splashView.getVisibility());
  }

  @Test
  public void unavailableEntryShowsTheOfflinePanel() throws Exception {
    // The seed's own answer is unavailable, so nothing is handed to the WebView.
    MainActivity activity = launch(SEED + "unavailable");
    assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());
    assertEquals(View.GONE, activity.splashView.getVisibility());
    assertTrue(activity.retryButton.isEnabled());
    assertNull(shadowOf(activity.webView).getLastLoadedUrl());
  }

  @Test
  public void timeoutShowsTheOfflinePanelAndDropsTheLateResult() throws Exception {
    serve(CHAIN);
    CountDownLatch held = new CountDownLatch(1);
    MainActivity activity = startHeld(held).get();
    // 20 seconds pass before the worker is released, so its result comes after the load has
    // already timed out and is dropped.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
    held.countDown();
    loaded(activity);
    assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());
    assertTrue(activity.retryButton.isEnabled());
    assertNull(shadowOf(activity.webView).getLastLoadedUrl());
  }

  @Test
  public void retryButtonAndBackRestartTheLoad() throws Exception {
    MainActivity activity = launch(SEED + "unavailable");
    // The table changes before the click, so the retried load sees the working chain.
    serve(CHAIN);
    activity.retryButton.performClick();
    assertEquals(View.GONE, activity.offlinePanel.getVisibility());
    assertFalse(activity.retryButton.isEnabled());
    assertEquals(FINAL, shadowOf(loaded(activity).webView).getLastLoadedUrl());
    serve(SEED + "unavailable");
    activity.retryButton.performClick();
    assertEquals(View.VISIBLE, loaded(activity).offlinePanel.getVisibility());
    // With the offline panel showing, back restarts the load instead of leaving the activity.
    activity.onBackPressed();
    assertEquals(View.VISIBLE, activity.splashView.getVisibility());
    assertTrue(activity.loading);
    assertFalse(activity.isFinishing());
  }

  @Test
  public void guardOpensGestureNavigationOutsideAndBlocksTheRest() throws Exception {
    MainActivity activity = launch(CHAIN);
    WebViewClient client = shadowOf(activity.webView).getWebViewClient();
    // A main-frame navigation to an allowed origin stays in the WebView even without a gesture.
    assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(FINAL + "&page=2", true, false)));
    // Another host with a gesture is handed to another app by ACTION_VIEW, and the panel stays
    // hidden.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/", true, true)));
    assertEquals(Uri.parse("https://other.example/"), started(activity));
    assertEquals(View.GONE, activity.offlinePanel.getVisibility());
    // The gesture flag alone decides: the same URL without it is blocked and turns into the
    // offline panel.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/", true, false)));
    assertNull(started(activity));
    assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());
  }

  @Test
  public void guardRules() throws Exception {
    MainActivity activity = launch(CHAIN);
    WebViewClient client = shadowOf(activity.webView).getWebViewClient();
    // Subframes and the String overload go by scheme alone.
    assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("data:text/html,x", false, false)));
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("javascript:void(0)", false, false)));
    assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/"));
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, "intent://other.example/"));
    // Only the five schemes leave the app, and a missing handler app is ignored.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("ftp://other.example/", true, true)));
    assertNull(started(activity));
    // From here Robolectric fails a startActivity that no installed activity resolves, so the
    // mailto call below shows the missing handler being caught.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:a@other.example", true, true)));
    // A subframe error is ignored; a main-frame one, or a disallowed page start, shows the panel.
    client.onReceivedError(activity.webView, request(FINAL, false, false), null);
    assertEquals(View.GONE, activity.offlinePanel.getVisibility());
    client.onReceivedError(activity.webView, request(FINAL, true, false), null);
    assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());
    // Reset by hand so the next assertion shows the effect of the page start, not the earlier
    // error.
    activity.offlinePanel.setVisibility(View.GONE);
    client.onPageStarted(activity.webView, "https://other.example/", null);
    assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());
    // While loading, every main-frame navigation is blocked.
    activity.startLoad();
    activity.allowedHosts = Set.of("https://games.example");
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(FINAL, true, true)));
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, FINAL));
  }

  @Test
  public void tapAndEnterRecordTheGesture() throws Exception {
    MainActivity activity = launch(CHAIN);
    tap(activity, 0, 100);
    assertEquals(SystemClock.uptimeMillis(), activity.navState.time);
    for (int key : new int[] {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER}) {
      // Each key comes 100 ms later, so a time equal to the clock shows that this key set it, not
      // the tap before.
      SystemClock.sleep(100);
      key(activity, KeyEvent.ACTION_UP, key);
      assertEquals(SystemClock.uptimeMillis(), activity.navState.time);
    }
  }

  @Test
  public void slowOrMovedTapsAndOtherKeysAreNoGesture() throws Exception {
    MainActivity activity = launch(CHAIN);
    // A 1000 ms hold, a 12 px move, an Enter press and an A release: none of them records, so time
    // keeps its initial -1.
    tap(activity, 0, 1000);
    tap(activity, 12, 100);
    key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
    key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
    assertEquals(-1, activity.navState.time);
  }

  @Test
  public void downloadAfterAGestureIsHandedOnOnce() throws Exception {
    MainActivity activity = launch(CHAIN);
    DownloadListener downloads = shadowOf(activity.webView).getDownloadListener();
    tap(activity, 0, 100);
    downloads.onDownloadStart("https://games.example/app.apk", "", "", "application/octet-stream", 1);
    assertEquals(Uri.parse("https://games.example/app.apk"), started(activity));
    // The first hand-off used the gesture up, so a repeat gets nothing.
    downloads.onDownloadStart("https://games.example/app.apk", "", "", "application/octet-stream", 1);
    assertNull(started(activity));
  }

  @Test
  public void downloadRules() throws Exception {
    MainActivity activity = launch(CHAIN);
    WebViewClient client = shadowOf(activity.webView).getWebViewClient();
    DownloadListener downloads = shadowOf(activity.webView).getDownloadListener();
    // Too late after the gesture, or from a disallowed source, which still uses the gesture up.
    tap(activity, 0, 100);
    // 10001 ms later the gesture has expired.
    SystemClock.sleep(10001);
    downloads.onDownloadStart("https://games.example/app.apk", "", "", "", 1);
    tap(activity, 0, 100);
    // Rejected for its origin, yet it still spends the tap, so the allowed download after it finds
    // no gesture.
    downloads.onDownloadStart("https://other.example/app.apk", "", "", "", 1);
    downloads.onDownloadStart("https://games.example/app.apk", "", "", "", 1);
    // The clicked page must share the download's origin.
    client.shouldOverrideUrlLoading(activity.webView, request("https://publisher.example/get", true, true));
    downloads.onDownloadStart("https://games.example/app.apk", "", "", "", 1);
    assertNull(started(activity));
    client.shouldOverrideUrlLoading(activity.webView, request("https://games.example/get", true, true));
    downloads.onDownloadStart("https://games.example/app.apk", "", "", "", 1);
    assertEquals(Uri.parse("https://games.example/app.apk"), started(activity));
  }

  @Test
  public void backGoesThroughHistoryThenFinishes() throws Exception {
    MainActivity activity = launch(CHAIN);
    // Two history entries, so one goBack is possible before back finishes the activity.
    shadowOf(activity.webView).pushEntryToHistory(FINAL);
    shadowOf(activity.webView).pushEntryToHistory(FINAL + "&page=2");
    activity.onBackPressed();
    assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void destroyCancelsTheLoadAndIgnoresItsLateResult() throws Exception {
    serve(CHAIN);
    CountDownLatch held = new CountDownLatch(1);
    ActivityController<MainActivity> controller = startHeld(held);
    MainActivity activity = controller.get();
    // Kept before destroy so its cancelled flag can be read afterwards.
    EntryRequest request = activity.entryRequest;
    held.countDown();
    // The worker has finished and posted its result, but the paused main looper has not run it
    // yet.
    activity.loadFuture.get();
    controller.destroy();
    // Runs the posted result and anything timed within 20 seconds after destroy; none of it may
    // load a URL or show the panel.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    assertTrue(request.cancelled);
    assertTrue(activity.executor.isShutdown());
    assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    assertEquals(View.GONE, activity.offlinePanel.getVisibility());
  }
}
