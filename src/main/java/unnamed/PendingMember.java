/*
 * A joiner waiting for the owner's approval, as the owner's sync saw it: its member id (box), name,
 * device type, the digits to compare ("----" until the exchange is done) and when it asked.
 */
package unnamed;

public final class PendingMember {
    public final String groupId;
    public final String box;
    public final String name;
    public final String peerType;
    public final String digits;
    public final long createdAt;

    public PendingMember(String groupId, String box, String name, String peerType, String digits,
            long createdAt) {
        this.groupId = groupId;
        this.box = box;
        this.name = name;
        this.peerType = peerType;
        this.digits = digits;
        this.createdAt = createdAt;
    }

    /** The digits are complete, so the owner can compare them. */
    public boolean isResolved() {
        return digits.indexOf('-') < 0;
    }
}
