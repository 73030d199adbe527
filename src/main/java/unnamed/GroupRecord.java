/*
 * One stored talk group (pref "groups"): its id, this device's key pair for the group (ownerId is
 * this device's public key, kind and token the stored private key for CryptoUtil.loadPrivateKey),
 * the owner's public key, and the member keys this device trusts: pubByMember learned from the
 * roster while unconfirmed, boxByMember pinned when the owner approved the member.
 */
package unnamed;

import java.util.HashMap;

public final class GroupRecord {
    public final String id;
    public final String ownerId;
    public final String kind;
    public final String token;
    public String name = "";
    public String ownerPub = "";
    public boolean isOwner;
    public long createdAt;
    public long joinedAt;
    public boolean closed;
    public boolean confirmed;
    public final HashMap<String, String> pubByMember = new HashMap<String, String>();
    public final HashMap<String, String> boxByMember = new HashMap<String, String>();

    public GroupRecord(String id, String ownerId, String kind, String token) {
        this.id = id;
        this.ownerId = ownerId;
        this.kind = kind;
        this.token = token;
    }
}
