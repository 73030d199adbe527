/*
 * Two 128-entry maps keyed by long, with a synchronized label lookup by timestamp, and two counters
 * (key attempts and misses) of the group decryptions that use it.
 */
package unnamed;

public final class LongKeyedCache {
	public final LruMap labels = new LruMap(128, 0.75f, true);
	public final LruMap seen = new LruMap(128, 0.75f, true);

	public long attempts;

	public long misses;

	public final synchronized String lookup(long timestamp) {
		return (String) labels.get(timestamp);
	}
}
