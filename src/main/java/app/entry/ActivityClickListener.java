/*
 * Forwards every click on the view it is attached to straight to the activity's startLoad and
 * keeps no state of its own.
 */
package app.entry;

import android.view.View;

import com.raltevia.app.MainActivity;

public final class ActivityClickListener implements View.OnClickListener {
  public final MainActivity activity;

  public ActivityClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    activity.startLoad();
  }
}
