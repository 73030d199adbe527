/*
 * Carries out an accept or reject of a pending group join on the GroupSyncManager. It first checks
 * that the request still exists and, for an accept, that the confirmation digits are unchanged. It
 * then removes the pending entry locally, publishes state and posts the decision to the server.
 * For an accept it also records the member and sends its key wrap, scheduling a retry if that send
 * fails.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ApproveRunnable implements Runnable {
	public final boolean accept;
	public final GroupSyncManager host;
	public final String group;
	public final String expectedDigits;
	public final String box;

	@Override
	public final void run() {
		OpenGroup slot = host.groupsById.get(group);
		String peerKey = host.peerPubKeys.get(group + "|" + box);
		String digits = host.sasByKey.get(group + "|" + box);
		if (slot == null || peerKey == null) {
			host.lastError = "approve: request gone";
			host.setPendingNotice("not_found");
			host.syncGroups();
			return;
		}
		// An accept is refused when the stored digits are missing, contain a dash, or differ from
		// the value captured at construction; a reject skips this check.
		if (accept && (digits == null || digits.indexOf('-') >= 0 || !expectedDigits.equals(digits))) {
			host.lastError = "approve refused: the digits changed";
			host.setPendingNotice("key_changed");
			host.syncGroups();
			return;
		}
		List<PendingMember> list = host.pendingByGroup.get(group);
		if (list != null) {
			for (int i = list.size() - 1; i >= 0; i--) {
				if (list.get(i).box.equals(box)) {
					list.remove(i);
				}
			}
		}
		host.peerPubKeys.remove(group + "|" + box);
		host.publishState();
		Map<String, Object> response;
		try {
			response = host.postGroupRequest("approve", CryptoUtil.mapOf("group_id", group, "box", box, "accept", accept));
		} catch (NetworkException e) {
			host.setPendingNotice(GroupSyncManager.describeError(e));
			host.syncGroups();
			return;
		}
		if (!accept) {
			host.rejectedCount++;
			host.syncGroups();
			return;
		}
		// The server echoes the peer key, and if it differs from the key held locally, nothing is
		// wrapped for that peer.
		if (!peerKey.equals(CryptoUtil.getString(response, "pub"))) {
			host.lastError = "approve: key changed, no wrap";
			host.setPendingNotice("key_changed");
			host.syncGroups();
			return;
		}
		host.approvedCount++;
		slot.record.pinnedByMember.put(box, peerKey);
		host.prefsStore.saveGroup(slot.record);
		slot.crypto.updateMember(box, "", "member", peerKey, false, false);
		ArrayList<String[]> wraps = new ArrayList<>();
		wraps.add(new String[]{box, peerKey});
		// A null result from sendWraps means the wrap was not delivered, and the first retry
		// counts as attempt 1.
		if (host.sendWraps(slot, wraps) == null) {
			host.scheduleRetry(group, box, peerKey, 1);
		}
		host.syncGroups();
	}

	public ApproveRunnable(GroupSyncManager manager, String groupId, String boxId, boolean approve, String expected) {
		host = manager;
		group = groupId;
		box = boxId;
		accept = approve;
		expectedDigits = expected;
	}
}
