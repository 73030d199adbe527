/*
 * Holder with two uses. The string constructor carries an HTTP status, a date header and a body,
 * while the job constructor turns transport events into TalkManager calls. Each callback locks on
 * the manager and drops any event whose id no longer matches the job's generation, so a superseded
 * connection cannot change current state.
 */
package unnamed;

/**
 * Holds either an HTTP response (status, date header, body) or a callback into a TalkManager
 * that only fires while the job still carries the same id.
 */
public final class RequestCallback {
	public final int id;
	public final Object request;
	public final Object client;

	public RequestCallback(int id, String request, byte[] body) {
		this.id = id;
		this.request = request;
		// A null body becomes an empty array, so callers that decode the body never receive null.
		this.client = body == null ? new byte[0] : body;
	}

	public void onBinary(byte[] bytes) {
		synchronized ((TalkManager) this.client) {
			Peer job = (Peer) this.request;
			if (this.id != job.generation) {
				return;
			}
			((TalkManager) this.client).onBinary(job, bytes);
		}
	}

	public void onClosed(int code, String message) {
		synchronized ((TalkManager) this.client) {
			Peer job = (Peer) this.request;
			if (this.id != job.generation) {
				return;
			}
			((TalkManager) this.client).onClosed(job, code, message);
		}
	}

	public void onOpen() {
		synchronized ((TalkManager) this.client) {
			Peer job = (Peer) this.request;
			if (this.id != job.generation) {
				return;
			}
			((TalkManager) this.client).onOpen(job);
		}
	}

	public RequestCallback(int i, Peer job, TalkManager manager) {
		this.client = manager;
		this.id = i;
		this.request = job;
	}
}
