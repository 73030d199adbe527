/*
 * Click listener that closes the dialog held in a one-element array, if one is set, then calls the
 * activity's confirmLeave with the stored target and flag.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import app.britetro.talk.TalkActivity;

public final class DismissAndRunListener implements View.OnClickListener {
    public final Dialog[] dialogs;
    public final boolean flag;
    public final String target;
    public final TalkActivity activity;

    public DismissAndRunListener(TalkActivity activity, Dialog[] dialogs, String target, boolean flag) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void onClick(View view) {
        Dialog dialog;
        // The slot is read at click time and may still be null; then only confirmLeave runs.
        if(this.dialogs[0] != null) {
            dialog = this.dialogs[0];
            dialog.dismiss();
        };
        this.activity.confirmLeave(this.target, this.flag);
    }
}
