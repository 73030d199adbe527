package unnamed;

import java.util.ArrayList;

/**
 * Turns a peer's fields into a Contact: label2 and vehicleType become the id and name, and the
 * inherited supported, paid and key fields are passed along. When ready is set, forceLegacy is
 * true and transferSupport is 2; otherwise transferSupport is 1. isReady always reports false.
 */
public final class CarPeer extends TransferJob {

    public final String peerId;
    public String label2;
    public String vehicleType = "car";
    public boolean ready;
    public String note;
    public final PairStore store;

    public CarPeer(String peerId, PairStore store, String label2) {
        super(peerId);
        this.store = store;
        this.peerId = peerId;
        this.label2 = label2 == null ? "" : label2;
    }

    @Override
    public Contact createWriter() {
        String id = label2;
        String name = vehicleType;
        byte protocolVersion = supported;
        boolean forceLegacy = ready;
        boolean chunksOnly = paid;
        int transferSupport = forceLegacy ? 2 : 1;
        ArrayList history = new ArrayList<>();
        String key = this.key;
        return new Contact(key, id, name, false, protocolVersion, forceLegacy, chunksOnly, true, 2, transferSupport, history);
    }

    @Override
    public boolean isReady() { return false; }

    @Override
    public String describe() { return peerId; }
}
