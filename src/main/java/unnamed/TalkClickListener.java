/*
 * On any button click, builds a TalkAction from this listener (with its activity, pid and
 * handleId) and a zero byte, and passes it to runAction.
 */
package unnamed;

import android.content.DialogInterface;

import app.britetro.talk.TalkActivity;

/** Dialog click handler that passes its action to the activity. */
public final class TalkClickListener implements DialogInterface.OnClickListener {
    public final TalkActivity activity;
    public final String pid;
    public final String handleId;

    public TalkClickListener(TalkActivity activity, String pid, String handleId) {
        this.activity = activity;
        this.pid = pid;
        this.handleId = handleId;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        ConfirmAction action = new ConfirmAction(this, (byte) 0);
        activity.runAction(action);
    }
}
