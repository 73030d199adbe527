/*
 * Links a GroupState with a GroupSession handler and a connected flag.
 */
package unnamed;

public final class PeerSlot {
    public final GroupState host;
    public GroupSession handler;
    public boolean connected;

    public PeerSlot(GroupState h) {
        this.host = h;
    }

}
