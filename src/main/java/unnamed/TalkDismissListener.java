/*
 * Dismiss hook that drops the activity's approval dialog reference, so the activity sees no open
 * dialog and does not keep a dismissed one alive.
 */
package unnamed;

import android.content.DialogInterface;

import app.britetro.talk.TalkActivity;

/** Clears the activity's dialog reference once that dialog is dismissed. */
public final class TalkDismissListener implements DialogInterface.OnDismissListener {
	public final TalkActivity activity;
	public TalkDismissListener(TalkActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onDismiss(DialogInterface d) {
		activity.approvalDialog = null;
	}
}
