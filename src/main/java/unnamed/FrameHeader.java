/*
 * The parsed 16-byte header of one binary talk frame: kind (1 header, 2 audio, 3 end), message
 * id, sequence number, flags and codec frame count.
 */
package unnamed;

public final class FrameHeader {
    public int kind;
    public long msgId;
    public int seq;
    public int flags;
    public int chunks;
}
