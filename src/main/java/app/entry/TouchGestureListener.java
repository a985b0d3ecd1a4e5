/*
 * Detects taps and records them in the activity's shared gesture state. A down event stores its
 * position and time on the activity, and an up event within the tap limits stamps navState. It
 * never consumes events.
 */
package app.entry;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.raltevia.app.MainActivity;

public final class TouchGestureListener
    implements View.OnTouchListener {
  public final MainActivity activity;

  public TouchGestureListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    MainActivity owner = this.activity;
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      owner.touchX = event.getX();
      owner.touchY = event.getY();
      owner.touchDownTime = SystemClock.uptimeMillis();
      return false;
    }
    if (event.getActionMasked() != MotionEvent.ACTION_UP) return false;
    // A short tap that stayed within 12dp counts as a user gesture.
    float slop = 12.0f * owner.getResources().getDisplayMetrics().density;
    if (SystemClock.uptimeMillis() - owner.touchDownTime >= 1000L
        || Math.abs(event.getX() - owner.touchX) >= slop
        || Math.abs(event.getY() - owner.touchY) >= slop) return false;
    owner.navState.url = null;
    owner.navState.time = SystemClock.uptimeMillis();
    return false;
  }
}
