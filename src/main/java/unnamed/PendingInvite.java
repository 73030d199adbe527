/*
 * A join this device asked for and the owner has not approved yet (pref "gpend"). It keeps the key
 * pair made for the group (myPub is this device's public key, keyKind and privateKey its stored
 * private key) so the group can be stored once the server lists it. sas2 means the digit exchange
 * is used, with this side's nonce kept in nonce; sasShown means the digits were shown.
 */
package unnamed;

public final class PendingInvite {
    public final String groupId;
    public final String name;
    public final String myPub;
    public final String keyKind;
    public final String privateKey;
    public final String ownerPub;
    public final long createdAt;
    public String ownerName = "";
    public String nonce = "";
    public boolean sas2;
    public boolean sasShown;

    public PendingInvite(String groupId, String name, String myPub, String keyKind, String privateKey,
            String ownerPub, long createdAt) {
        this.groupId = groupId;
        this.name = name;
        this.myPub = myPub;
        this.keyKind = keyKind;
        this.privateKey = privateKey;
        this.ownerPub = ownerPub;
        this.createdAt = createdAt;
    }
}
