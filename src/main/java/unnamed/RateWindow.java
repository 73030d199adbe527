/*
 * The times of the recent API calls; prune drops those older than one hour, so the size of
 * timestamps is the calls of the last hour.
 */
package unnamed;

import java.util.ArrayDeque;

public final class RateWindow {
    public final ArrayDeque<Long> timestamps = new ArrayDeque<>();

    public void prune(long now) {
        while (!timestamps.isEmpty() && now - timestamps.peekFirst() >= 3600000L) {
            timestamps.pollFirst();
        }
    }
}
