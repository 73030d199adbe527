/*
 * Mutable holder for pair id, key strings and an active flag.
 */
package unnamed;

public final class Credentials {
    public String pairId;
    public String peerPub;
    public String myPub;
    public String privateKey;
    public boolean active;
}
