/*
 * Records an Enter or D-pad center key release as a user gesture by stamping the shared gesture
 * time and clearing its URL; it always returns false, so the key still reaches the view.
 */
package app.entry;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.raltevia.app.MainActivity;

public final class EnterKeyListener implements View.OnKeyListener {
  public final MainActivity activity;

  public EnterKeyListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onKey(View view, int keyCode, KeyEvent event) {
    if (event.getAction() != KeyEvent.ACTION_UP
        || keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) return false;
    activity.navState.url = null;
    activity.navState.time = SystemClock.uptimeMillis();
    return false;
  }
}
