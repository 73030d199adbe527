package unnamed;

import android.view.View;
import android.widget.TextView;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;

/**
 * Applies a pairing-session result that is chosen by mode: 0 shows that a peer joined, 1 ends the
 * session and returns home, and any other mode re-enables the yes and no buttons and shows an
 * error. Each branch first checks that session is still activity.inviteFlow, so a task from a
 * replaced session does nothing.
 */
public final class StatusTask implements Runnable {

    public final TalkActivity activity;
    public final InviteSession session;
    public final String text;
    public final byte mode;

    public StatusTask(TalkActivity activity, InviteSession session, String text, byte mode) {
        this.mode = mode;
        this.activity = activity;
        this.session = session;
        this.text = text;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
            if (session == activity.inviteFlow) {
                TextView hint = activity.joinHint;
                if (hint != null) {
                // An empty name falls back to the peer_default string.
                String who = text.length() <= 0 ? activity.getString(R.string.peer_default) : text;
                hint.setText(activity.getString(R.string.inv_joined, who));
                }
            }
            break;
            case 1:
            if (session == activity.inviteFlow) {
                activity.inviteFlow = null;
                activity.inviteIdentity = null;
                activity.updateServiceFlag();
                // A null text ends the session without a toast.
                if (text != null) activity.toast(activity.errorText(text));
                activity.showHome();
            }
            break;
            default:
            if (session == activity.inviteFlow) {
                View yes = activity.sasYesBtn;
                if (yes != null) { yes.setEnabled(true); }
                View no = activity.sasNoBtn;
                if (no != null) { no.setEnabled(true); }
                activity.toast(activity.errorText(text));
            }
            break;
        }
    }
}
