/*
 * Holds a timestamp with a byte payload; the array is stored as given, not copied.
 */
package unnamed;

public final class TimedPayload {
    public final long timestamp;
    public final byte[] payload;

    public TimedPayload(long timestamp, byte[] payload) {
        this.timestamp = timestamp;
        this.payload = payload;
    }
}
