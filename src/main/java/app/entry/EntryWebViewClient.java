/*
 * Keeps the WebView on allowed pages and controls the splash and offline panel. While loading is
 * true, it cancels every URL override. Otherwise, main-frame navigations to disallowed URLs go to
 * the external opener when user-initiated, and to the offline panel with pageFailed set when not.
 * It also records gesture navigations in navState for the download check.
 */
package app.entry;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltevia.app.MainActivity;

public final class EntryWebViewClient extends WebViewClient {
  public final MainActivity activity;

  public EntryWebViewClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onPageFinished(WebView view, String url) {
    MainActivity owner = activity;
    // pageFailed marks that the offline panel took over this page. It is reset at the next allowed
    // page start.
    if (owner.loading || owner.pageFailed || !MainActivity.isAllowedUrl(owner, url)) return;
    owner.splashView.setVisibility(View.GONE);
    owner.offlinePanel.setVisibility(View.GONE);
  }

  @Override
  public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    MainActivity owner = activity;
    if (owner.loading || MainActivity.isAllowedUrl(owner, url)) {
      // A page that starts outside an entry load clears pageFailed, so its onPageFinished can hide
      // the panel.
      if (!owner.loading) owner.pageFailed = false;
      return;
    }
    view.stopLoading();
    owner.pageFailed = true;
    owner.showOfflinePanel();
  }

  @Override
  public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    MainActivity owner = activity;
    if (request.isForMainFrame() && !owner.loading) {
      owner.pageFailed = true;
      owner.showOfflinePanel();
    }
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    Uri uri = request.getUrl();
    MainActivity owner = activity;
    // Subframe requests go ahead only for the https, about, data and blob schemes; all other
    // subframe schemes reach the final return true.
    if (!request.isForMainFrame()) {
      if ("https".equalsIgnoreCase(uri.getScheme())
          || "about".equalsIgnoreCase(uri.getScheme())
          || "data".equalsIgnoreCase(uri.getScheme())
          || "blob".equalsIgnoreCase(uri.getScheme())) return false;
    } else if (!owner.loading) {
      if (request.hasGesture()) {
        // Recording the URL lets a download that follows compare its origin with this navigation.
        owner.navState.url = uri.toString();
        owner.navState.time = SystemClock.uptimeMillis();
      }
      if (!MainActivity.isAllowedUrl(owner, uri.toString())) {
        if (request.hasGesture()) {
          MainActivity.openExternalUri(owner, uri);
          return true;
        }
        owner.pageFailed = true;
        owner.showOfflinePanel();
        return true;
      }
      return false;
    }
    // Reached for other subframe schemes and for every main-frame request while loading; all of
    // them are cancelled.
    return true;
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    String scheme = Uri.parse(url).getScheme();
    // The older string callback lets only those four schemes through, and only when no load is in
    // progress.
    return activity.loading
        || !"https".equalsIgnoreCase(scheme)
        && !"about".equalsIgnoreCase(scheme)
        && !"data".equalsIgnoreCase(scheme)
        && !"blob".equalsIgnoreCase(scheme);
  }
}
