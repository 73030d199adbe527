package unnamed;

import java.util.ArrayList;

/**
 * A direct pair. createWriter turns its fields into a Contact: the pair id, the partner's name and
 * device type, the link state, presence and the removed flag. isGroup always reports false.
 */
public final class PairPeer extends Peer {

    public final String contactId;
    public String peerName;
    public String vehicleType = "car";
    public boolean peerOnline;
    public String pairCode;
    public final PairStore keys;

    public PairPeer(String contactId, PairStore keys, String peerName) {
        super(contactId);
        this.keys = keys;
        this.contactId = contactId;
        this.peerName = peerName == null ? "" : peerName;
    }

    @Override
    public Contact createWriter() {
        String id = peerName;
        String name = vehicleType;
        byte protocolVersion = state;
        boolean forceLegacy = peerOnline;
        boolean chunksOnly = removed;
        int transferSupport = forceLegacy ? 2 : 1;
        ArrayList history = new ArrayList<>();
        String key = this.name;
        return new Contact(key, id, name, false, protocolVersion, forceLegacy, chunksOnly, true, 2, transferSupport, history);
    }

    @Override
    public boolean isGroup() { return false; }

    @Override
    public String describe() { return contactId; }
}
