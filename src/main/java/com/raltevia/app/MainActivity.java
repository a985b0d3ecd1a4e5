/*
 * Shows a full-screen WebView under a splash image and an offline panel, and loads its start page
 * through a background request. startLoad cancels any earlier load and takes a new loadId. It then
 * builds an EntryRequest, posts a delayed task on the WebView and submits an EntryTask to the
 * single-thread executor, passing that id to both. allowedHosts, navState and the flag fields are
 * shared with the listener and task classes that receive this activity. isAllowedUrl checks URLs
 * against allowedHosts, and openExternalUri hands a few URI schemes to other apps. onDestroy stops
 * all loading before it destroys the WebView.
 */
package com.raltevia.app;

import app.entry.ActivityClickListener;
import app.entry.DeferredTask;
import app.entry.DownloadStartListener;
import app.entry.EnterKeyListener;
import app.entry.EntryRequest;
import app.entry.EntryResolver;
import app.entry.EntryTask;
import app.entry.EntryWebViewClient;
import app.entry.GestureState;
import app.entry.TouchGestureListener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URI;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MainActivity extends Activity {
    public WebView webView;
    public ImageView splashView;
    public LinearLayout offlinePanel;
    public Button retryButton;
    /**
     * Runs submitted tasks one at a time, away from the main thread; onDestroy shuts it down with
     * shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Raised by each startLoad and by onDestroy, so an id captured by an earlier load no longer
     * equals the current value.
     */
    public int loadId;
    public boolean loading;
    public boolean pageShown;
    public boolean pageFailed;
    public boolean destroyed;
    public Future<?> loadFuture;
    public EntryRequest entryRequest;
    public DeferredTask timeoutTask;
    /**
     * Starts empty and is emptied again by each startLoad, so until another set is assigned,
     * isAllowedUrl returns false for every URL.
     */
    public Set<String> allowedHosts = Collections.emptySet();
    public final GestureState navState;
    public float touchX, touchY;
    public long touchDownTime;

    public MainActivity() {
        navState = new GestureState();
        navState.time = -1L;
    }

    /**
     * Each step checks for null and then clears its field, so a second call does nothing. It uses
     * webView, so it must not run before onCreate has created it.
     */
    public final void cancelLoad() {
        if (timeoutTask != null) {
            webView.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (entryRequest != null) {
            entryRequest.cancelled = true;
            if (entryRequest.connection != null) entryRequest.connection.disconnect();
            entryRequest = null;
        }
        if (loadFuture != null) {
            loadFuture.cancel(true);
            loadFuture = null;
        }
    }

    public final void startLoad() {
        // After onDestroy the WebView is destroyed, so no new load may touch it.
        if (destroyed) return;
        // Drops the pending timeout, marks the old request cancelled, closes its connection and
        // interrupts its task before a new one starts.
        cancelLoad();
        // A new id lets late results of earlier loads be told apart and ignored
        final int id = ++loadId;
        loading = true;
        // Clears the host set and navigation state so nothing from the previous page stays in
        // effect during the new load.
        allowedHosts = Collections.emptySet();
        navState.url = null;
        navState.time = -1;
        webView.stopLoading();
        offlinePanel.setVisibility(View.GONE);
        splashView.setVisibility(View.VISIBLE);
        retryButton.setEnabled(false);
        EntryRequest request;
        try {
            // The request takes the user agent from the settings, which onCreate has already given
            // the app suffix. If construction throws, no delayed task or background task is
            // scheduled, and the offline panel shows at once.
            request = new EntryRequest(EntryResolver.defaultEntry(), webView.getSettings().getUserAgentString());
        } catch (Exception e) {
            loading = false;
            showOfflinePanel();
            return;
        }
        entryRequest = request;
        // Posted on the WebView, so it runs on the main thread 20000 ms later unless cancelLoad
        // removes it first.
        timeoutTask = new DeferredTask(this, id, 0);
        webView.postDelayed(timeoutTask, 20000);
        // The Future is kept so that cancelLoad can interrupt this task.
        loadFuture = executor.submit(new EntryTask(this, request, id));
    }

    public final void showOfflinePanel() {
        if (destroyed) return;
        splashView.setVisibility(View.GONE);
        offlinePanel.setVisibility(View.VISIBLE);
        retryButton.setEnabled(true);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saves nothing extra; a recreated activity starts a fresh load, because onCreate always
        // ends with startLoad.
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Children are added as WebView, offline panel, then splash; a FrameLayout draws later
        // children on top, so the splash covers both and the panel covers the WebView.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(16, 24, 36));
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(16, 24, 36));
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        offlinePanel = new LinearLayout(this);
        offlinePanel.setOrientation(LinearLayout.VERTICAL);
        offlinePanel.setGravity(Gravity.CENTER);
        offlinePanel.setPadding(32, 32, 32, 32);
        offlinePanel.setBackgroundColor(Color.rgb(16, 24, 36));
        TextView offlineText = new TextView(this);
        offlineText.setText(R.string.offline);
        offlineText.setTextColor(Color.WHITE);
        offlineText.setGravity(Gravity.CENTER);
        offlinePanel.addView(offlineText);
        retryButton = new Button(this);
        retryButton.setText(R.string.retry);
        offlinePanel.addView(retryButton);
        root.addView(offlinePanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        offlinePanel.setVisibility(View.GONE);
        splashView = new ImageView(this);
        splashView.setImageResource(R.drawable.app_splash);
        splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(splashView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        retryButton.setOnClickListener(new ActivityClickListener(this));
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setGeolocationEnabled(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        // Every request the WebView makes from now on carries this suffix.
        String ua = ws.getUserAgentString() + " SampleAppAndroid/1.0.5";
        ws.setUserAgentString(ua);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, false);
        WebView.setWebContentsDebuggingEnabled(false);
        webView.setOnTouchListener(new TouchGestureListener(this));
        webView.setOnKeyListener(new EnterKeyListener(this));
        webView.setWebViewClient(new EntryWebViewClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));
        // Runs last because startLoad uses webView, offlinePanel, splashView and retryButton,
        // which must exist by then.
        startLoad();
    }

    /**
     * Parses the string, reduces it to an origin with EntryResolver.originOf and checks that
     * origin against allowedHosts. A parse failure or a null origin gives false.
     */
    public static boolean isAllowedUrl(MainActivity activity, String urlStr) {
        try {
            URI url = new URI(urlStr);
            Set<String> hosts = activity.allowedHosts;
            String origin = EntryResolver.originOf(url);
            return origin != null && hosts != null && hosts.contains(origin);
        } catch (Exception e) {
            return false;
        }
    }

    public static void openExternalUri(MainActivity activity, Uri uri) {
        // Navigation state is reset even when the scheme is refused below.
        activity.navState.url = null;
        activity.navState.time = -1;
        String scheme = uri.getScheme();
        // Only these five schemes are opened; an "http" link, for example, is silently ignored, as
        // is an accepted URI that no installed app can handle.
        if ("https".equals(scheme) || "mailto".equals(scheme) || "tel".equals(scheme) ||
                "tg".equals(scheme) || "whatsapp".equals(scheme)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // While the offline panel is shown, Back retries the load instead of leaving the activity.
        if (offlinePanel.getVisibility() == View.VISIBLE) {
            startLoad();
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        // Set first so that startLoad and showOfflinePanel return early. The increment makes any
        // id held by a pending task out of date. cancelLoad must run before webView.destroy
        // because it calls removeCallbacks on the WebView.
        destroyed = true;
        loadId++;
        cancelLoad();
        executor.shutdownNow();
        webView.destroy();
        super.onDestroy();
    }
}
