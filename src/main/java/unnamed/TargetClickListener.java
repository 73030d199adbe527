/*
 * Handles clicks in TalkActivity, one action per kind. The actions are saving a display name,
 * playing a stored talk of the conversation again, leaving a dialog to open a group invite, and
 * sharing an invite text. Slower work is posted to the network queue (network.queue) instead of
 * running inside the click.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;

public final class TargetClickListener implements View.OnClickListener {
    public final byte kind;
    public final TalkActivity activity;
    public final Object target;
    public final Object extra;

    public TargetClickListener(TalkActivity activity, Object target, Object extra, byte kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                EditText nameInput = (EditText)this.target;
                String name = TalkUtils.sanitizeDisplayName(nameInput.getText().toString());
                // sanitizeDisplayName returns null for an unusable name. In that case the field
                // shows an error and nothing is posted.
                if (name == null) {
                    nameInput.setError(this.activity.getString(R.string.err_need_name));
                    break;
                }
                // The button is disabled before the task is posted, so repeated taps cannot queue
                // it twice while it stays disabled.
                view.setEnabled(false);
                // registered is true when pairs exist or the registered flag is set.
                boolean registered = PairStore.hasPairs(this.activity) || this.activity.network.settings.getUiFlag("registered");
                this.activity.network.queue.post(new ActionTask(this, registered, name, view));
                break;
            }
            case 1: {
                Snapshot v = (Snapshot)this.target;
                String convId = (String)this.extra;
                TalkManager st = TalkActivity.activeSession();
                if (st == null || convId == null) break;
                byte[] captured = v.audio;
                // A snapshot that already has its payload goes straight to the session. Otherwise
                // a TalkTask on the queue handles it.
                if (captured != null) {
                    st.replay(convId, v.msgId, captured);
                    break;
                }
                this.activity.network.queue.post(new TalkTask(this.activity, v, st, convId, (byte)0));
                break;
            }
            case 2: {
                // The dialog is held in a one-element array and may still be null when the click
                // arrives.
                Dialog[] refs = (Dialog[])this.target;
                if (refs[0] != null) {
                    refs[0].dismiss();
                }
                this.activity.openGroupInvite((String)this.extra);
                break;
            }
            default: {
                GroupState pm = (GroupState)this.target;
                this.activity.shareText(this.activity.getString(R.string.gc_share_text, new Object[]{pm.code, (String)this.extra, Base64Util.encodeShort(pm.name)}));
            }
        }
    }
}
