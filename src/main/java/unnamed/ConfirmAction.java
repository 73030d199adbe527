/*
 * A confirmed group change from a dialog, run on the group manager through TalkActivity.runAction.
 * Mode 0 removes a member (source is the RemoveMemberListener with the group and member id), mode 1
 * leaves and mode 2 deletes the group (source is the DiagDialogListener with the group id).
 */
package unnamed;

public final class ConfirmAction implements Action {
    public final Object source;
    public final byte mode;

    public ConfirmAction(Object source, byte mode) {
        this.source = source;
        this.mode = mode;
    }

    @Override
    public void apply(GroupSyncManager m) {
        switch (mode) {
            case 0: {
                // The request runs on the manager's queue (group/remove with group_id and box).
                RemoveMemberListener l = (RemoveMemberListener) source;
                m.removeMember(l.groupId, l.memberId);
                return;
            }
            default:
                m.post(new GroupActionTask(m, ((DiagDialogListener) source).text, mode));
        }
    }
}
