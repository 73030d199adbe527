/*
 * One history entry of a peer: fixed metadata set at construction (message id, direction, start
 * time, length, name) and mutable fields (audio, delivery, heard state) that change later. copy
 * builds a new Snapshot with every field carried over.
 */
package unnamed;

public final class Snapshot {
  public byte[] audio;
  public boolean hasAudio;
  public int heardCount;
  public boolean unheard;
  public boolean autoAcked;
  public final long msgId;
  public final boolean outgoing;
  public final long startedAt;
  public final int lengthMs;
  public int delivery;
  public final String name;

  public Snapshot(long msgId, boolean outgoing, long startedAt, int lengthMs, int delivery, String name) {
    this.msgId = msgId;
    this.outgoing = outgoing;
    this.startedAt = startedAt;
    this.lengthMs = lengthMs;
    this.delivery = delivery;
    this.name = name;
  }

  public final Snapshot copy() {
    Snapshot c = new Snapshot(msgId, outgoing,
        startedAt, lengthMs, delivery, name);
    // The audio array is shared by reference, not cloned. Writing bytes through the copy also
    // changes the original's audio.
    c.audio = audio;
    c.hasAudio = hasAudio;
    c.heardCount = heardCount;
    c.unheard = unheard;
    c.autoAcked = autoAcked;
    return c;
  }
}
