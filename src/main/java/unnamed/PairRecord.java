/*
 * Builds a pairing record from a loosely typed map, rejecting the map unless the id is a valid
 * 22-character id and all three key strings are present. Missing name and type default to empty,
 * and a missing "at" timestamp defaults to 0.
 */
package unnamed;

import java.util.Map;

public final class PairRecord {
    public String type = "";
    public final String pairId;
    public String peerName;
    public final String peerPub;
    public final String myPub;
    public final String priv;
    public final String kmode;
    public final long createdAt;

    public PairRecord(String pairId, String peerName, String peerPub, String myPub, String priv, String kmode, long createdAt) {
        this.pairId = pairId;
        // A null peer name becomes an empty string, so peerName is never null from this
        // constructor.
        this.peerName = peerName != null ? peerName : "";
        this.peerPub = peerPub;
        this.myPub = myPub;
        this.priv = priv;
        this.kmode = kmode;
        this.createdAt = createdAt;
    }

    public static PairRecord fromMap(Map<?, ?> m) {
        if (m == null) return null;
        String pairId = CryptoUtil.getString(m, "pair_id");
        String peerPub = CryptoUtil.getString(m, "peer_pub");
        String myPub = CryptoUtil.getString(m, "my_pub");
        String priv = CryptoUtil.getString(m, "priv");
        if (!TalkUtils.isValidId22(pairId) || peerPub == null || myPub == null || priv == null) return null;
        PairRecord pr = new PairRecord(pairId, CryptoUtil.getString(m, "peer_name"), peerPub, myPub, priv,
                CryptoUtil.getString(m, "kmode"), CryptoUtil.getLong(m, "at", 0L));
        String type = CryptoUtil.getString(m, "type");
        pr.type = type != null ? type : "";
        return pr;
    }

}
