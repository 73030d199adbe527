/*
 * One stored talk group (pref "groups"): its id, this device's key pair for the group (myPub is
 * this device's public key, keyKind and privateKey the stored private key for
 * CryptoUtil.loadPrivateKey), the owner's public key, and the member keys this device trusts:
 * pubByMember learned from the roster while unconfirmed, pinnedByMember pinned when the owner
 * approved the member.
 */
package unnamed;

import java.util.HashMap;

public final class GroupRecord {
    public final String id;
    public final String myPub;
    public final String keyKind;
    public final String privateKey;
    public String name = "";
    public String ownerPub = "";
    public boolean isOwner;
    public long createdAt;
    public long joinedAt;
    public boolean closed;
    public boolean confirmed;
    public final HashMap<String, String> pubByMember = new HashMap<String, String>();
    public final HashMap<String, String> pinnedByMember = new HashMap<String, String>();

    public GroupRecord(String id, String myPub, String keyKind, String privateKey) {
        this.id = id;
        this.myPub = myPub;
        this.keyKind = keyKind;
        this.privateKey = privateKey;
    }
}
