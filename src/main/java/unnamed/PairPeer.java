package unnamed;

import java.util.ArrayList;

/**
 * A direct pair. toContact turns its fields into a Contact: the pair id, the partner's name and
 * device type, the link state, presence and the removed flag. isGroup always reports false.
 */
public final class PairPeer extends Peer {

    public final String contactId;
    public String peerName;
    public String deviceType = "car";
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
    public Contact toContact() {
        return new Contact(name, peerName, deviceType, false, state, peerOnline, removed, true, 2, peerOnline ? 2 : 1,
                new ArrayList<>());
    }

    @Override
    public boolean isGroup() { return false; }

    @Override
    public String describe() { return contactId; }
}
