/*
 * Deferred approve or reject for one pending joiner. Its apply posts an ApproveRunnable that
 * carries the record's digits as the expected value.
 */
package unnamed;

public final class ApproveAction implements Action {
	public Object request;
	public boolean action;

	@Override
	public void apply(GroupSyncManager host) {
		PendingMember record = (PendingMember) request;
		host.post(new ApproveRunnable(host, record.groupId, record.box, action, record.digits));
	}

	public ApproveAction(PendingMember codeRecord, boolean accept) {
		this.request = codeRecord;
		this.action = accept;
	}

	public ApproveAction() {
	}
}
