/*
 * Decides whether a download started by the WebView is handed to openExternalUri. It reads and
 * clears the gesture record that the touch, key and navigation handlers share, so each gesture can
 * release at most one download.
 */
package app.entry;

import android.net.Uri;
import android.os.SystemClock;
import android.webkit.DownloadListener;

import com.raltevia.app.MainActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

public final class DownloadStartListener
    implements DownloadListener {
  public final MainActivity activity;

  public DownloadStartListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onDownloadStart(
      String source, String userAgent, String disposition, String mimeType, long length) {
    long now = SystemClock.uptimeMillis();
    MainActivity owner = this.activity;
    Set<String> hosts = owner.allowedHosts;
    GestureState gesture = owner.navState;
    long gestureTime = gesture.time;
    String referer = gesture.url;
    // The record is cleared before any check, so even a rejected download uses up the gesture.
    gesture.url = null;
    gesture.time = -1L;
    // Only downloads following a recent user gesture on an allowed host are handed off.
    if (source == null || gestureTime < 0L || now < gestureTime || now - gestureTime > 10000L) {
      return;
    }
    try {
      URI sourceUri = new URI(source);
      String sourceOrigin = EntryResolver.originOf(sourceUri);
      if (sourceOrigin == null || hosts == null || !hosts.contains(sourceOrigin)) return;
      // With no recorded URL (a tap or an Enter key) or one equal to the source, the source's host
      // check is enough; otherwise both must be allowed and share one origin.
      if (referer == null || referer.equals(source)) {
        MainActivity.openExternalUri(owner, Uri.parse(source));
        return;
      }
      URI refererUri = new URI(referer);
      String refererOrigin = EntryResolver.originOf(refererUri);
      if (refererOrigin == null || hosts == null || !hosts.contains(refererOrigin)) return;
      if (EntryResolver.originOf(refererUri).equals(EntryResolver.originOf(sourceUri))) {
        MainActivity.openExternalUri(owner, Uri.parse(source));
      }
    } catch (URISyntaxException error) {
      // Malformed URLs are ignored.
    }
  }
}
