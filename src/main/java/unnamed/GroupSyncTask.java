/*
 * One job for GroupSyncManager on its queue, picked by kind: 0 clears the group flow the screen
 * shows, 1 cancels the user's join (best-effort leave), 4 starts the manager, resuming a stored join
 * that has not timed out, 6 stops it, 7 asks the server to remove a member (owner), and any other
 * kind (2 after a member reply, 3 when the app comes to the front, 5 the poll timer) syncs with the
 * server.
 */
package unnamed;

import java.util.ArrayList;

public final class GroupSyncTask implements Runnable {
    public final byte kind;
    public final GroupSyncManager manager;
    public final String groupId;
    public final String box;

    public GroupSyncTask(GroupSyncManager manager, byte kind) {
        this.kind = kind;
        this.manager = manager;
        this.groupId = null;
        this.box = null;
    }

    public GroupSyncTask(GroupSyncManager manager, String groupId, String box) {
        this.kind = 7;
        this.manager = manager;
        this.groupId = groupId;
        this.box = box;
    }

    @Override
    public void run() {
        GroupSyncManager m = manager;
        switch (kind) {
        case 0:
            m.status = new GroupState();
            m.publishState();
            return;
        case 1: {
            // A new generation drops the result of a request still in flight.
            m.generation++;
            m.status = new GroupState();
            String groupId = m.activeGroupId;
            m.activeGroupId = null;
            m.activeSession = null;
            if (groupId != null) {
                m.removePendingInvite(groupId);
                try {
                    m.postGroupRequest("leave", CryptoUtil.mapOf("group_id", groupId));
                } catch (NetworkException ignored) {
                }
            }
            m.publishState();
            return;
        }
        case 4: {
            m.enabled = true;
            // The newest stored join still inside its ten minutes is waited for again; with the
            // digit exchange it restarts from the stored nonce.
            long now = m.apiClient.now();
            PendingInvite resume = null;
            ArrayList<PendingInvite> invites = m.prefsStore.prefs.getPendingGroups();
            for (PendingInvite p : invites) {
                if (now < p.createdAt + GroupSyncManager.PENDING_LIFETIME_MS
                        && (resume == null || p.createdAt > resume.createdAt)) resume = p;
            }
            if (resume != null && m.activeGroupId == null) {
                m.activeGroupId = resume.groupId;
                m.activeSession = resume.sas2 ? GroupSession.newExchange(resume.groupId,
                        resume.myPub, resume.ownerPub, resume.nonce, false) : null;
                m.activeExpiresAt = resume.createdAt + GroupSyncManager.PENDING_LIFETIME_MS;
                m.resumedJoinCount++;
            }
            m.syncGroups();
            return;
        }
        case 7:
            try {
                m.postGroupRequest("remove", CryptoUtil.mapOf("group_id", groupId, "box", box));
            } catch (NetworkException e) {
                m.setPendingNotice(GroupSyncManager.describeError(e));
                return;
            }
            m.syncGroups();
            return;
        case 6:
            // scheduleNextPoll cancels the armed poll and, with enabled off, arms none.
            m.enabled = false;
            m.scheduleNextPoll();
            return;
        default:
            m.syncGroups();
        }
    }
}
