/*
 * One sample of TalkPlayer's stall watch: the playback head position last seen (position,
 * Long.MIN_VALUE for none), when it was seen (seenAt), and whether the head has moved at all
 * since the track started (moved).
 */
package unnamed;

public final class Stamp {
    public long position;
    public long seenAt;
    public boolean moved;
}
