/*
 * Immutable holder of a long timestamp and two strings, with no behaviour of its own.
 */
package unnamed;

/**
 * A timestamp with two string values.
 */
public final class UpdateInfo {
    public final long time;
    public final String first;
    public final String second;
    public UpdateInfo(long time, String first, String second) {
        this.time = time;
        this.first = first;
        this.second = second;
    }
}
