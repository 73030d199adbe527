/*
 * One outgoing talk of the TalkManager: its message id, start time, peer and frame key, the
 * counters that the capture callback raises as audio goes out, and the flags that end it.
 */
package unnamed;

public final class TalkRequest {
    public final long msgId;
    public final long startedAt;
    public final Peer peer;
    public final byte[] key;
    public long bytesSent;
    public int packets;
    public int frames;
    public boolean released;
    public boolean cancelled;
    public boolean ended;
    public boolean denied;
    public boolean floorReleased;
    public boolean silent;
    public String note = "";

    public TalkRequest(long msgId, long startedAt, Peer peer, byte[] key) {
        this.msgId = msgId;
        this.startedAt = startedAt;
        this.peer = peer;
        this.key = key;
    }
}
