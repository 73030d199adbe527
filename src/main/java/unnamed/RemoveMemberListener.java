/*
 * The Remove button of the member-removal confirmation: builds a ConfirmAction of mode 0 from this
 * listener (with its activity, groupId and memberId) and passes it to runAction.
 */
package unnamed;

import android.content.DialogInterface;

import app.britetro.talk.TalkActivity;

/** Dialog click handler that passes the removal of a group member to the activity. */
public final class RemoveMemberListener implements DialogInterface.OnClickListener {
    public final TalkActivity activity;
    public final String groupId;
    public final String memberId;

    public RemoveMemberListener(TalkActivity activity, String groupId, String memberId) {
        this.activity = activity;
        this.groupId = groupId;
        this.memberId = memberId;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        ConfirmAction action = new ConfirmAction(this, (byte) 0);
        activity.runAction(action);
    }
}
