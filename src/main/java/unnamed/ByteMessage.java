/*
 * Pairs a type code with a byte payload. The constructor narrows the int type to a byte, keeping
 * its low 8 bits; for example, 300 becomes 44.
 */
package unnamed;

public final class ByteMessage {
  public final byte type;
  public final byte[] data;

  public ByteMessage(int type, byte[] data) {
    this.type = (byte) type;
    this.data = data;
  }
}
