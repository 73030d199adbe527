/*
 * Does background work and then posts the result to a handler. Kind 0 joins a pairing as the side
 * that types the code: it gets a signing client and a new identity, then posts ScheduledTask kind 0
 * with a JoinSession, or ActionRunnable kind 2 if either call fails. Every other kind builds a multi-line
 * diagnostic text from GroupSyncManager counters and per-group state. That text goes to the
 * TalkService handler as DispatchTask kind 9, which passes it with name, value and extra to
 * TalkUtils.buildReport and shows the result in the TextDialog held in other. context must be a
 * TalkActivity for kind 0 and a TalkService for every other kind.
 */
package unnamed;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;

import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkService;

import java.security.SecureRandom;
import java.util.List;

public final class ReportTask implements Runnable {
    public final byte kind;
    /**
     * Cast to TalkActivity in case 0 and to TalkService in the default case, so the creator must
     * pass the matching type.
     */
    public final ContextWrapper context;
    public final Object state;
    public final Object other;
    public final String name;
    public final String value;
    public final String extra;

    public ReportTask(ContextWrapper context, Object state, Object other, String name, String value, String extra, byte kind) {
        this.kind = kind;
        this.context = context;
        this.state = state;
        this.other = other;
        this.name = name;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                TalkActivity activity = (TalkActivity) this.context;
                Handler handler = activity.handler;
                TalkApiClient client;
                PairingIdentity identity;
                // If either call throws, only the failure runnable is posted and no session is
                // created.
                try {
                    client = activity.network.initSigningKey();
                    identity = CryptoUtil.newIdentity();
                } catch (Exception e) {
                    handler.post(new ActionRunnable(this, (byte) 2));
                    return;
                }
                // The nonce comes from a new SecureRandom. multi is set before the session is
                // posted, so the handler side already sees it.
                JoinSession session = new JoinSession(client, activity.network.queue, activity, this.name, this.value, identity.id, CryptoUtil.randomHex(new SecureRandom()), this.extra);
                session.multi = true;
                handler.post(new ScheduledTask(this, session, identity, (byte) 0));
                return;
            }
            default: {
                GroupSyncManager m = (GroupSyncManager) this.state;
                StringBuilder sb = new StringBuilder();
                sb.append("groups: ");
                sb.append(m.groupsById.size());
                sb.append(" · me ");

                // The device id is the "dev" preference. If that is empty, the signer's name is
                // used, or "" when there is no signer.
                String id = ((SharedPreferences) m.prefsStore.prefs.holder).getString("dev", "");
                if (id == null || id.length() <= 0) {
                    PairingIdentity signer = m.apiClient.signer;
                    id = signer == null ? "" : signer.name;
                }
                sb.append(TalkUtils.shortId(id));
                sb.append(" · calls ");
                sb.append(m.requestCount);
                sb.append(" fails ");
                sb.append(m.failureCount);
                sb.append(" · rotations ");
                sb.append(m.rotationCount);
                // The last epoch info is added in parentheses only when it is not empty.
                sb.append(m.lastEpochInfo.length() > 0 ? " (last " + m.lastEpochInfo + ")" : "");
                sb.append(" · wraps sent ");
                sb.append(m.wrapSuccessCount);
                sb.append(" failed ");
                sb.append(m.wrapFailureCount);
                sb.append(" · keyChecks ");
                sb.append(m.keyCheckCount);
                sb.append(" · joins asked ");
                sb.append(m.joinCount);
                sb.append(" approved ");
                sb.append(m.approvedCount);
                sb.append(" rejected ");
                sb.append(m.rejectedCount);
                sb.append(" · sas2 ");
                // Shows only whether the wkgsas2 UI flag is set, as "seen" or "not seen".
                sb.append(m.prefsStore.prefs.getUiFlag("wkgsas2") ? "seen" : "not seen");
                sb.append(" · repins ");
                sb.append(m.repinCount);
                sb.append(" · joins resumed ");
                sb.append(m.resumedJoinCount);
                sb.append(" redo ");
                sb.append(m.leaveCount);
                sb.append(" · busy ");
                sb.append(m.needsPoll);
                sb.append(" · calls/h ");
                sb.append(m.apiClient.recentRequestCount());
                // The second line covers the flow state and error, any waiting join, open invites,
                // stored pending joins, whether a poll is armed, and the last error if there is
                // one.
                sb.append("\nflow: ");
                sb.append(m.status.kind);
                sb.append(m.status.error != null ? " error " + m.status.error : "");
                sb.append(m.activeGroupId != null ? " · join waits " + TalkUtils.shortId(m.activeGroupId) : "");
                sb.append(" · invites open ");
                sb.append(m.joinDeadlines.size());
                sb.append(" · pending joins stored ");
                sb.append(m.prefsStore.prefs.getPendingGroups().size());
                sb.append(" · poll ");
                sb.append(m.pollRunnable != null ? "armed" : "off");
                sb.append(m.lastError.length() > 0 ? " · lastErr " + m.lastError : "");
                sb.append("\n");

                // Adds one line per group, ordered as groupsById.values() returns them.
                for (OpenGroup t : m.groupsById.values()) {
                    GroupMember owner = t.crypto.findOwnerMember();
                    List<PendingMember> reqs = m.pendingByGroup.get(t.record.id);
                    sb.append("group ");
                    sb.append(TalkUtils.shortId(t.record.id));
                    sb.append(": role ");
                    // The role is owner only when a current owner exists and its id equals the
                    // local id; a null owner counts as member.
                    sb.append(owner != null && t.crypto.selfId.equals(owner.id) ? "owner" : "member");
                    sb.append(t.record.isOwner ? " (creator)" : "");
                    sb.append(" · members ");
                    sb.append(t.crypto.getMemberCount());
                    sb.append(" · epoch ");
                    sb.append(t.crypto.getVersion());
                    sb.append(" key ");
                    sb.append(t.crypto.getKeyEpoch());
                    sb.append(" · pin ");
                    // The pin appears only as the first 8 characters of the value from deriveKey,
                    // or as "none" when the pin is empty.
                    sb.append(t.record.ownerPub.length() > 0 ? CryptoUtil.fingerprint(t.record.ownerPub).substring(0, 8) : "none");
                    sb.append(" · compared ");
                    sb.append(t.record.pinnedByMember.size());
                    sb.append(" vouched ");
                    sb.append(t.record.pubByMember.size());
                    sb.append(" · requests ");
                    // A group with no list in pendingByGroup shows 0 requests.
                    sb.append(reqs == null ? 0 : reqs.size());
                    sb.append("\n");
                }
                String body = sb.toString();
                ((TalkService) this.context).handler.post(new DispatchTask(this, body, (byte) 9));
                return;
            }
        }
    }
}
