/*
 * Buttons on the invite screen built by InviteRunnable. Mode 0 shares a formatted message that
 * contains the invite's code and text. Other modes schedule InviteTask mode 4 on the pairing
 * session's scheduler with no delay; InviteRunnable attaches this mode to the Cancel button.
 */
package unnamed;

import android.view.View;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;

public final class InviteButtonListener implements View.OnClickListener {
  public final byte mode;
  public final InviteRunnable owner;

  public InviteButtonListener(InviteRunnable a, byte mode) {
    this.mode = mode;
    owner = a;
  }

  @Override
  public final void onClick(View v) {
    InviteRunnable me = owner;
    switch (mode) {
      case 0: {
        TalkActivity activity = me.activity;
        activity.shareText(activity.getString(R.string.inv_share_text,
            me.code, me.text));
        return;
      }
      default: {
        InviteSession sess = me.session;
        sess.scheduler.schedule(0L, new InviteTask(sess, (byte) 4));
        return;
      }
    }
  }
}
