/*
 * When the dialog it is attached to is cancelled, the activity returns to its settings screen.
 */
package unnamed;

import android.content.DialogInterface;

import app.britetro.talk.TalkActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final TalkActivity activity;

    public DialogCancelListener(TalkActivity talkActivity) {
        this.activity = talkActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        activity.showSettings();
    }
}
