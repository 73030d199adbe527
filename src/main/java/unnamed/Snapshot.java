/*
 * A record with fixed metadata set at construction and mutable fields (payload, flags, score,
 * count) that change later. copy builds a new Snapshot with every field carried over.
 */
package unnamed;

public final class Snapshot {
  public byte[] payload;
  public boolean complete;
  public int score;
  public boolean seen;
  public boolean stale;
  public final long timestamp;
  public final boolean isFlagged;
  public final long durationMillis;
  public final int sizeBytes;
  public int count;
  public final String label;

  public Snapshot(long timestamp, boolean isFlagged, long durationMillis, int sizeBytes, int count, String label) {
    this.timestamp = timestamp;
    this.isFlagged = isFlagged;
    this.durationMillis = durationMillis;
    this.sizeBytes = sizeBytes;
    this.count = count;
    this.label = label;
  }

  public final Snapshot copy() {
    Snapshot c = new Snapshot(timestamp, isFlagged,
        durationMillis, sizeBytes, count, label);
    // The payload array is shared by reference, not cloned. Writing bytes through the copy also
    // changes the original's payload.
    c.payload = payload;
    c.complete = complete;
    c.score = score;
    c.seen = seen;
    c.stale = stale;
    return c;
  }
}
