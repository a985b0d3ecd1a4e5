/*
 * UI-thread callback for the two failure paths of an entry load: kind 0 is the load timeout, and
 * any other kind is a failed background resolution. Both act only while the activity is alive and
 * token still equals loadId, so a task left over from an earlier attempt does nothing.
 */
package app.entry;

import com.raltevia.app.MainActivity;

public final class DeferredTask implements Runnable {
  public final int kind;
  public final Object target;
  public final int token;

  public DeferredTask(Object target, int token, int kind) {
    this.kind = kind;
    this.target = target;
    this.token = token;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        {
          // Load timed out: invalidate the pending attempt.
          MainActivity owner = (MainActivity) target;
          if (owner.destroyed || token != owner.loadId) return;
          // Incrementing loadId makes any resolution result still in flight for this attempt
          // stale, so it is ignored when it arrives.
          ++owner.loadId;
          owner.cancelLoad();
          owner.loading = false;
          owner.showOfflinePanel();
          return;
        }
      default:
        {
          // Entry resolution failed.
          MainActivity owner = (MainActivity) ((EntryTask) target).target;
          if (owner.destroyed || token != owner.loadId) return;
          if (owner.timeoutTask != null) {
            owner.webView.removeCallbacks(owner.timeoutTask);
            owner.timeoutTask = null;
          }
          owner.loading = false;
          owner.showOfflinePanel();
          return;
        }
    }
  }
}
