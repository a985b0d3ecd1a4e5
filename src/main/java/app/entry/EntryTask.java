/*
 * Runnable with two roles chosen by kind. Kind 1, built from the activity and a request, runs
 * resolve and posts the outcome to the UI thread: a kind 0 EntryTask on success, or a DeferredTask
 * on any exception. Kind 0 applies the result only while the activity is alive and its token still
 * equals loadId.
 */
package app.entry;

import android.app.Activity;
import android.view.View;

import com.raltevia.app.MainActivity;

public final class EntryTask implements Runnable {
  public final int kind;
  public final Object target;
  public final int token;
  public final Object payload;

  public EntryTask(MainActivity target, EntryRequest request, int token) {
    kind = 1;
    this.target = target;
    payload = request;
    this.token = token;
  }

  public EntryTask(EntryTask fetch, int token, ResolvedEntry resolved) {
    kind = 0;
    target = fetch;
    this.token = token;
    payload = resolved;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        {
          // Resolution succeeded: load the entry on the UI thread.
          MainActivity owner = (MainActivity) ((EntryTask) target).target;
          if (owner.destroyed || token != owner.loadId) return;
          if (owner.timeoutTask != null) {
            owner.webView.removeCallbacks(owner.timeoutTask);
            owner.timeoutTask = null;
          }
          owner.loading = false;
          owner.pageFailed = false;
          ResolvedEntry resolved = (ResolvedEntry) payload;
          // The resolved origin set replaces allowedHosts, the set the download handler checks a
          // source's origin against.
          owner.allowedHosts = resolved.hosts;
          owner.offlinePanel.setVisibility(View.GONE);
          owner.retryButton.setEnabled(true);
          owner.webView.loadUrl(resolved.uri.toASCIIString());
          return;
        }
      default:
        {
          // Background resolution, reporting back on the UI thread.
          Activity activity = (MainActivity) target;
          try {
            ResolvedEntry resolved = EntryResolver.resolve((EntryRequest) payload);
            activity.runOnUiThread(new EntryTask(this, token, resolved));
          } catch (Exception error) {
            // Passing this lets DeferredTask reach the activity through this task's target.
            activity.runOnUiThread(new DeferredTask(this, token, 1));
          }
          return;
        }
    }
  }
}
