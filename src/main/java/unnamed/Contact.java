/*
 * A snapshot of one peer for the screens and notifications, built by Peer.toContact:
 * id, name and device type, whether it is a group, its link state (0 idle, 1 connecting, 2 open),
 * presence, removal, key state, member counts and, for a group, its member rows.
 */
package unnamed;

import java.util.ArrayList;

public final class Contact {
    public final String id;
    public final String label;
    public final String type;
    public final boolean isGroup;
    public final byte state;
    public final boolean online;
    public final boolean hidden;
    public final boolean hasKey;
    public final int memberCount;
    public final int onlineCount;
    public final ArrayList members;

    public Contact(String id, String label, String type, boolean isGroup, byte state, boolean online, boolean hidden,
            boolean hasKey, int memberCount, int onlineCount, ArrayList members) {
        this.id = id;
        this.label = label;
        this.type = type;
        this.isGroup = isGroup;
        this.state = state;
        this.online = online;
        this.hidden = hidden;
        this.hasKey = hasKey;
        this.memberCount = memberCount;
        this.onlineCount = onlineCount;
        this.members = members;
    }
}
