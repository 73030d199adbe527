/*
 * Compares Object[] entries whose element 0 is a Snapshot; passing second before first to
 * Long.compare gives the descending order.
 */
package unnamed;

import java.util.Comparator;

// Orders entries by the first element's startedAt, newest first.
public final class ChannelComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return Long.compare(((Snapshot)((Object[])second)[0]).startedAt, ((Snapshot)((Object[])first)[0]).startedAt);
   }
}
