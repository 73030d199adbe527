/*
 * Links a stored GroupRecord with its open GroupSession crypto and a connected flag, which is set
 * while a key distribution for the group is scheduled.
 */
package unnamed;

public final class PeerSlot {
    public final GroupRecord record;
    public GroupSession crypto;
    public boolean connected;

    public PeerSlot(GroupRecord h) {
        this.record = h;
    }

}
