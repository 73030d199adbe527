/*
 * Holds an unwrapped group key with the key epoch it was wrapped for; the array is stored as given,
 * not copied.
 */
package unnamed;

public final class EpochKey {
    public final long epoch;
    public final byte[] key;

    public EpochKey(long epoch, byte[] key) {
        this.epoch = epoch;
        this.key = key;
    }
}
