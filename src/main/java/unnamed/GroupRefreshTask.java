/*
 * Posted by the talk engine to the group sync manager after the group socket sent a new member
 * list (ghello) or a member change (gmember): learns the members' keys and publishes the state.
 */
package unnamed;

public final class GroupRefreshTask implements Runnable {
    public final byte kind;
    public final GroupSyncManager manager;
    public final String groupId;

    public GroupRefreshTask(GroupSyncManager manager, String groupId, byte kind) {
        this.kind = kind;
        this.manager = manager;
        this.groupId = groupId;
    }

    @Override
    public final void run() {
        manager.refreshMemberKeys(groupId, null);
        manager.publishState();
    }
}
