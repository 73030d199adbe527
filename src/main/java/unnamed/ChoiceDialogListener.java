/*
 * A dialog listener. In mode 0 it starts an update in the TalkActivity, reached through a
 * DispatchTask whose second field is a RunnableTask. In other modes it runs the Runnable at the
 * clicked position of an ArrayList.
 */
package unnamed;

import android.content.DialogInterface;

import app.britetro.talk.TalkActivity;

import java.util.ArrayList;

public final class ChoiceDialogListener implements DialogInterface.OnClickListener {
  public final byte mode;
  public final Object data;

  public ChoiceDialogListener(Object data, byte mode) {
    this.mode = mode;
    this.data = data;
  }

  @Override
  public final void onClick(DialogInterface di, int which) {
    switch (mode) {
      case 0: {
        // In mode 0, data must be a DispatchTask: first holds the UpdateInfo to apply and second
        // holds a RunnableTask whose context is the activity.
        DispatchTask task = ((DispatchTask) data);
        TalkActivity activity = ((TalkActivity)
            ((RunnableTask) task.second).context);
        UpdateInfo update =
            (UpdateInfo) task.first;
        activity.startUpdate(update);
        return;
      }
      default:
        ((Runnable) ((ArrayList) data).get(which)).run();
        return;
    }
  }
}
