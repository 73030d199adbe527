/*
 * Posted by the talk engine to the group sync manager when a group's socket says the group is
 * gone: "removed" or "deleted" forgets the group here; a refused socket ticket ("ticket") syncs
 * the group list, which drops the group only if the server no longer lists it.
 */
package unnamed;

public final class GroupGoneTask implements Runnable {
    public final byte kind;
    public final GroupSyncManager manager;
    public final String reason;
    public final String groupId;

    public GroupGoneTask(GroupSyncManager manager, String reason, String groupId, byte kind) {
        this.kind = kind;
        this.manager = manager;
        this.reason = reason;
        this.groupId = groupId;
    }

    @Override
    public final void run() {
        if ("ticket".equals(reason)) {
            manager.syncGroups();
        } else {
            manager.removeGroup(groupId, reason);
        }
    }
}
