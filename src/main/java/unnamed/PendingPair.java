/*
 * An entry of the outbox of pending pairings: the keys of a pairing this phone said yes to, kept
 * until the server's pair list completes it, with a mutable peer kind that starts empty.
 */
package unnamed;

public final class PendingPair {
    public String peerKind = "";
    public final String peerPub;
    public final String myPub;
    public final String priv;
    public final String kmode;
    public final String peerName;
    public final long timestamp;

    public PendingPair(String peerPub, String myPub, String priv, String kmode, String peerName, long timestamp) {
        this.peerPub = peerPub;
        this.myPub = myPub;
        this.priv = priv;
        this.kmode = kmode;
        // A null peer name is stored as an empty string, so readers never meet null here, while the
        // other strings may still be null.
        this.peerName = peerName == null ? "" : peerName;
        this.timestamp = timestamp;
    }
}
