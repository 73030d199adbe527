/*
 * Holds incoming JitterBuffer sessions in arrival order, together with a capped set of recently
 * seen ids and up to 64 expired stored buffers that flushExpired acknowledges. pollExpired is the main pass: it removes
 * buffers that have timed out and returns the one ready to play. findDue finds a live buffer with
 * a header that has not ended and is still within its tag's window, and failByPeer forces an end on one peer's pending
 * buffers.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class SessionList {
    /**
     * Counts every buffer that pollExpired removes.
     */
    public int removedCount;
    public final ArrayList sessions = new ArrayList();
    /**
     * Insertion order lets rememberId drop the oldest id once the set holds more than 256.
     */
    public final LinkedHashSet seenIds = new LinkedHashSet();
    public final ArrayList expired = new ArrayList();

    /**
     * Ends every buffer of this peer that has not yet started, ended or been flushed. A null
     * pairId does nothing.
     */
    public final void failByPeer(String pairId) {
        if (pairId == null) return;
        for (int i = 0; i < this.sessions.size(); i++) {
            JitterBuffer s = (JitterBuffer) this.sessions.get(i);
            if (pairId.equals(s.tag) && !s.stored && !s.hasEnd() && !s.flushed) s.markEnd();
        }
    }

    // Drops expired buffers; returns the first buffer that is ready to play, or null while it still waits
    public final JitterBuffer pollExpired(long now) {
        for (int i = 0; i < this.sessions.size(); i++) {
            JitterBuffer s = (JitterBuffer) this.sessions.get(i);
            // A claimed buffer is returned at once, before any buffer after it is checked.
            if (s.claimed) return s;
            if (s.hasHeader) {
                // The first buffer that has its header decides the result. It is removed only if it
                // never got audio, has no end sequence and has been silent longer than idleTimeout; in
                // that case the scan moves on.
                boolean gapEnd = s.firstFrameAt < 0 && s.endSeq < 0 && now - s.lastArrival > s.idleTimeout();
                if (gapEnd) { this.sessions.remove(i); this.removedCount++; i--; continue; }
                // Ready means an end sequence is known, 3 or more packets are queued, 160 ms have
                // passed since the first audio frame, or a started buffer has gone quiet. Example:
                // firstFrameAt 1000 and now 1160 count as ready.
                boolean ready = s.endSeq >= 0 || s.packets.size() >= 3 || s.firstFrameAt >= 0 && now - s.firstFrameAt >= 160 || s.startTime >= 0 && now - s.lastArrival > s.idleTimeout();
                return ready ? s : null;
            } else if (now - s.startTime > s.idleTimeout()) {
                // Decrementing i keeps the scan on the element that moved into the removed slot.
                this.sessions.remove(i); i--;
                this.removedCount++;
                if (s.stored && this.expired.size() < 64) this.expired.add(s);
            }
        }
        return null;
    }

    public final JitterBuffer findDue(long now) {
        for (int i = 0; i < this.sessions.size(); i++) {
            JitterBuffer s = (JitterBuffer) this.sessions.get(i);
            if (s.hasHeader && !s.stored && !s.hasEnd() && !s.flushed) {
                // Tags starting with "g:" allow 2500 ms since the last arrival; all other tags
                // allow 9000 ms.
                if (now - s.lastArrival <= (s.tag != null && s.tag.startsWith("g:") ? 2500 : 9000)) return s;
            }
        }
        return null;
    }

    public final void rememberId(long id) {
        this.seenIds.add(id);
        if (this.seenIds.size() > 256) {
            // Removes the first id in the iterator, which is the oldest, so adding a 257th id
            // drops the first one.
            Iterator it = this.seenIds.iterator(); it.next(); it.remove();
        }
    }

    public final JitterBuffer findById(long id) {
        // Linear scan that returns the first match, or null.
        for (int i = 0; i < this.sessions.size(); i++) if (((JitterBuffer) this.sessions.get(i)).sessionId == id) return (JitterBuffer) this.sessions.get(i);
        return null;
    }
}
