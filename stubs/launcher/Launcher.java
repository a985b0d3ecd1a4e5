/*
 * Launcher: does a device's part for MainActivity under Robolectric, the host. It starts the
 * publisher stand-in with the table that -Dtable names, launches the activity, lets its load end,
 * reports the URL that the WebView was given to the app's WebViewClient as started and finished,
 * as a real WebView would, and prints what the screen then shows. stubs/run runs it; surefire's
 * default includes leave it out of the tests.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.raltevia.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import publisher.PublisherStub;

@RunWith(RobolectricTestRunner.class)
public final class Launcher {
  @Test
  public void launch() throws Exception {
    PublisherStub.main(new String[] {System.getProperty("table")});
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.loadFuture.get();
    shadowOf(Looper.getMainLooper()).idle();
    String url = shadowOf(activity.webView).getLastLoadedUrl();
    if (url != null) {
      WebViewClient client = shadowOf(activity.webView).getWebViewClient();
      // Called back to back with the loaded URL and nothing fetched; a real WebView calls them as
      // the page loads, reporting the URL it actually reaches.
      client.onPageStarted(activity.webView, url, null);
      client.onPageFinished(activity.webView, url);
    }
    boolean splash = activity.splashView.getVisibility() == View.VISIBLE;
    boolean offline = activity.offlinePanel.getVisibility() == View.VISIBLE;
    System.out.println("shown: " + (splash ? "splash" : offline ? "offline panel" : "page"));
    System.out.println("offline text: " + ((TextView) activity.offlinePanel.getChildAt(0)).getText());
    System.out.println("retry enabled: " + activity.retryButton.isEnabled());
    System.out.println("url loaded: " + url);
    System.out.println("allowed hosts: " + activity.allowedHosts);
  }
}
