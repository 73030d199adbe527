/*
 * Two LruMaps keyed by message id, the sender box whose key opened the message and the uptime of
 * the last failed key search, with a synchronized box lookup by message id, and two counters
 * (key attempts and misses) of the group decryptions that use it.
 */
package unnamed;

public final class LongKeyedCache {
	public final LruMap boxes = new LruMap(128, 0.75f, true);
	public final LruMap failedAt = new LruMap(128, 0.75f, true);

	public long attempts;

	public long misses;

	public final synchronized String lookup(long msgId) {
		return (String) boxes.get(msgId);
	}
}
