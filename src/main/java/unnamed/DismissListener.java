/*
 * Runs whenever the key-learn dialog goes away, whether it was saved, cancelled or closed with
 * back. It clears the activity's dialog reference and resets the static appVisible flag. It also
 * removes the pending handler callback held in blinkHolder.request, which must be a TalkTask or the
 * cast throws.
 */
package unnamed;

import android.content.DialogInterface;

import app.britetro.talk.TalkActivity;

/** Dismiss listener clearing the key-learn dialog and its pending callback. */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final TalkActivity activity;
    public final ApproveAction blinkHolder;

    public DismissListener(TalkActivity activity, ApproveAction blinkHolder) {
        this.activity = activity;
        this.blinkHolder = blinkHolder;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        // Dismissed any way: drop the dialog reference, the appVisible flag and
        // the pending callback.
        activity.keyLearnDialog = null;
        TalkActivity.appVisible = false;
        activity.handler.removeCallbacks((TalkTask) blinkHolder.request);
    }
}
