/*
 * Click listener that closes the dialog held in a one-element array, if one is set, then calls the
 * activity's confirmLeave with the stored groupId and isOwner.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import app.britetro.talk.TalkActivity;

public final class DismissAndRunListener implements View.OnClickListener {
    public final Dialog[] dialogs;
    public final boolean isOwner;
    public final String groupId;
    public final TalkActivity activity;

    public DismissAndRunListener(TalkActivity activity, Dialog[] dialogs, String groupId, boolean isOwner) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.groupId = groupId;
        this.isOwner = isOwner;
    }

    @Override
    public final void onClick(View view) {
        // The slot is read at click time and may still be null; then only confirmLeave runs.
        if(this.dialogs[0] != null) {
            this.dialogs[0].dismiss();
        }
        this.activity.confirmLeave(this.groupId, this.isOwner);
    }
}
