/*
 * A click handler for the SAS confirmation buttons. It disables both the yes and the no button
 * before running the wrapped action.
 */
package unnamed;

import android.view.View;

import app.britetro.talk.TalkActivity;

public final class DisableOnClickListener implements View.OnClickListener {
  public final byte mode;
  public final TalkActivity activity;
  public final Runnable action;

  public DisableOnClickListener(TalkActivity activity, Runnable action, byte mode) {
    this.mode = mode;
    this.activity = activity;
    this.action = action;
  }

  @Override
  public final void onClick(View view) {
    switch (mode) {
      case 0:
        // Both buttons are disabled before the action runs, so repeated taps cannot start either
        // answer a second time until something enables them again.
        activity.sasYesBtn.setEnabled(false);
        activity.sasNoBtn.setEnabled(false);
        action.run();
        return;
      default:
        activity.sasYesBtn.setEnabled(false);
        activity.sasNoBtn.setEnabled(false);
        action.run();
        return;
    }
  }
}
