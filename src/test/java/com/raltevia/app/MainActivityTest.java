package com.raltevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import app.entry.DownloadStartListener;
import app.entry.EntryWebViewClient;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Starts MainActivity with its one worker held busy until the latch opens, so its load waits. */
  static MainActivity startHeld(CountDownLatch held) {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    controller.get().executor.submit(() -> {
      held.await();
      return null;
    });
    return controller.setup().get();
  }

  @Test
  public void launchShowsTheSplashAndStartsTheLoad() {
    MainActivity activity = startHeld(new CountDownLatch(1));
    assertEquals(View.VISIBLE, activity.splashView.getVisibility());
    assertEquals(View.GONE, activity.offlinePanel.getVisibility());
    assertEquals(activity.getString(R.string.offline), ((TextView) activity.offlinePanel.getChildAt(0)).getText().toString());
    assertFalse(activity.retryButton.isEnabled());
    assertTrue(activity.loading);
    assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" SampleAppAndroid/1.0.5"));
    assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof EntryWebViewClient);
    assertTrue(shadowOf(activity.webView).getDownloadListener() instanceof DownloadStartListener);
  }
}
