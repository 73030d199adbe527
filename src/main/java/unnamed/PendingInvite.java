/*
 * A join this device asked for and the owner has not approved yet (pref "gpend"). It keeps the key
 * pair made for the group (ownerId is this device's public key, kind and token its stored private
 * key) so the group can be stored once the server lists it. accepted means the digit exchange
 * (sas2) is used, with this side's nonce in pairCode; handled means the digits were shown.
 */
package unnamed;

public final class PendingInvite {
    public final String groupId;
    public final String name;
    public final String ownerId;
    public final String kind;
    public final String token;
    public final String ownerPub;
    public final long createdAt;
    public String ownerName = "";
    public String pairCode = "";
    public boolean accepted;
    public boolean handled;

    public PendingInvite(String groupId, String name, String ownerId, String kind, String token,
            String ownerPub, long createdAt) {
        this.groupId = groupId;
        this.name = name;
        this.ownerId = ownerId;
        this.kind = kind;
        this.token = token;
        this.ownerPub = ownerPub;
        this.createdAt = createdAt;
    }
}
