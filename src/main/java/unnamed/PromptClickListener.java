/*
 * One click listener class serves three dialog buttons, picked by a mode byte fixed at
 * construction, and each branch casts the three untyped fields to the objects that branch needs.
 * Mode 0 closes the dialog held in a one-element array and opens a removal confirmation for a
 * member, whose Remove button passes both ids to RemoveMemberListener. Mode 1 checks a
 * display name, saves it, closes its dialog and runs a follow-up callback. Every other mode checks
 * a group name, locks the create button and hands group creation to the activity's service.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;

public final class PromptClickListener implements View.OnClickListener {
    /**
     * Selects the onClick branch: 0 and 1 have their own cases, and every other value takes the
     * group-creation branch.
     */
    public final byte mode;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final TalkActivity activity;

    public PromptClickListener(TalkActivity activity, Object primary, Object secondary, Object tertiary, byte mode) {
        this.mode = mode;
        this.activity = activity;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                // The array slot is read at click time, so a dialog stored into it after
                // construction is still closed; a null slot skips the dismissal.
                Dialog[] dialogs = (Dialog[]) primary;
                if(dialogs[0] != null) {
                    dialogs[0].dismiss();
                }

                String groupId = (String) secondary;
                Member member = (Member) tertiary;
                String memberName = member.name;
                String memberId = member.id;

                // An empty member name is replaced with the name_none string, so the title and
                // message never show a blank.
                if (memberName.length() <= 0) {
                    memberName = activity.getString(R.string.name_none);
                }
                activity.alertBuilder()
                        .setTitle(activity.getString(R.string.m_remove_t, memberName))
                        .setMessage(activity.getString(R.string.m_remove_d, memberName))
                        .setPositiveButton(R.string.m_remove_yes, new RemoveMemberListener(activity, groupId, memberId))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            case 1:
                EditText nameInput = (EditText) primary;
                // A null result from sanitizeDisplayName marks the input as invalid: the error is
                // shown on the field and the dialog stays open.
                String name = TalkUtils.sanitizeDisplayName(nameInput.getText().toString());
                if (name == null) {
                    nameInput.setError(activity.getString(R.string.err_need_name));
                    return;
                }
                activity.saveDisplayName(name);
                ((AlertDialog) secondary).dismiss();
                ((Runnable) tertiary).run();
                break;
            default:
                Button btnCreate = (Button) tertiary;
                String groupName = TalkUtils.sanitizeDisplayName(((EditText) primary).getText().toString());
                if (groupName == null) {
                    ((TextView) secondary).setText(R.string.err_need_group_name);
                    return;
                }
                // The button is disabled and groupCreating is set before the service call, so
                // repeated taps are blocked while the request runs.
                btnCreate.setEnabled(false);
                btnCreate.setText(R.string.gc_working);
                activity.groupCreating = true;
                activity.withService(new PairStore(this, groupName, (byte) 1));
        }
    }
}
