/*
 * One sample of TalkPlayer's stall watch: the playback head position last seen (startedAt,
 * Long.MIN_VALUE for none), when it was seen (endedAt), and whether the head has moved at all
 * since the track started (finished).
 */
package unnamed;

public final class Stamp {
    public long startedAt;
    public long endedAt;
    public boolean finished;
}
