/*
 * Plain mutable record of one pair's counters, status and flags.
 */
package unnamed;

final public class PairState {
	public long lastSeen;
	public int code;
	public int attempts;
	public int status;
	public int flags;
}
