/*
 * Makes one more attempt to send a member's key wrap for a group. If the group is gone it stops.
 * If the send fails again, it schedules the next attempt with the count raised by one.
 */
package unnamed;

import java.util.ArrayList;

public final class PeerKeyRetry implements Runnable {
	public final String group;
	public final String pubKey;
	public final String box;
	public final int attempt;
	public final GroupSyncManager host;

	@Override
	public final void run() {
		OpenGroup slot = host.groupsById.get(group);
		if (slot == null) {
			return;
		}
		ArrayList<String[]> wraps = new ArrayList<String[]>();
		wraps.add(new String[]{box, pubKey});
		if (host.sendWraps(slot, wraps) == null) {
			host.scheduleRetry(group, box, pubKey, attempt + 1);
		}
	}

	public PeerKeyRetry(GroupSyncManager host, String group, String box, String pubKey, int attempt) {
		this.host = host;
		this.group = group;
		this.box = box;
		this.pubKey = pubKey;
		this.attempt = attempt;
	}
}
