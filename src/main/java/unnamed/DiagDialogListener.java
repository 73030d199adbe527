/*
 * A dialog click listener whose action depends on the mode byte. Mode 0 hands an ActionRunnable to
 * the network queue. Modes 1 and 2 pass a ConfirmAction tagged with the same mode to the
 * activity's runAction. Any other mode copies the text to the clipboard.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;

public final class DiagDialogListener implements DialogInterface.OnClickListener {
  public final byte mode;
  /**
   * The type of this object depends on the mode: it is a TalkActivity for modes 0 to 2 and a
   * TextDialog otherwise. A mismatch throws ClassCastException in onClick.
   */
  public final Object owner;
  public final String text;

  public DiagDialogListener(Object owner, String text, byte mode) {
    this.mode = mode;
    this.owner = owner;
    this.text = text;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (mode) {
      case 0:
        ((TalkActivity) owner).network.queue.post(new ActionRunnable(this, (byte) 0));
        return;
      case 1: {
        TalkActivity activity = (TalkActivity) owner;
        ConfirmAction action = new ConfirmAction(this, (byte) 1);
        activity.runAction(action);
        return;
      }
      case 2: {
        TalkActivity activity = (TalkActivity) owner;
        ConfirmAction action = new ConfirmAction(this, (byte) 2);
        activity.runAction(action);
        return;
      }
      default: {
        TalkActivity act = ((TextDialog) owner).activity;
        // Any failure in the clipboard call is swallowed, so the toast only appears after
        // setPrimaryClip returns normally.
        try {
          ((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE))
              .setPrimaryClip(ClipData.newPlainText("Robin Talk diag", text));
          act.toast(act.getString(R.string.diag_copied));
        } catch (Throwable ignored) {}
        return;
      }
    }
  }
}
