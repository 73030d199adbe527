/*
 * Posted by the talk engine to the group sync manager after a key wrap (gkey) arrived on the group
 * socket. A taken key ends the wait of a fresh join and refreshes the member keys; a refused one
 * syncs the group list, so a changed owner key or roster is fetched again.
 */
package unnamed;

public final class GroupKeyTask implements Runnable {
    public final GroupSyncManager manager;
    public final String groupId;
    public final boolean applied;
    public final String selfName;

    public GroupKeyTask(GroupSyncManager manager, String groupId, boolean applied, String selfName) {
        this.manager = manager;
        this.groupId = groupId;
        this.applied = applied;
        this.selfName = selfName;
    }

    @Override
    public final void run() {
        if (!applied) {
            manager.syncGroups();
            return;
        }
        manager.joinDeadlines.remove(groupId);
        manager.refreshMemberKeys(groupId, null);
        manager.publishState();
    }
}
