/*
 * Per-group record of which member box sent each message id, and when a key search for an id last
 * failed, with counters of missed and tried decryptions. The TalkManager locks on it.
 */
package unnamed;

import java.util.HashMap;

public final class GroupLog {
    public final HashMap boxById = new HashMap();
    public final HashMap failedAt = new HashMap();
    public long misses;
    public long attempts;

    public synchronized String boxFor(long msgId) {
        return (String) boxById.get(msgId);
    }
}
