/*
 * Holds group state, two keyed ordered maps and a seen set for one channel.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public final class ChannelStore {
    public GroupState state = new GroupState();
    public final LinkedHashMap listsByKey = new LinkedHashMap<>();
    public final LinkedHashMap mapsByKey = new LinkedHashMap<>();
    public final HashSet seen = new HashSet<>();

    /**
     * A missing key yields a new empty list that is not stored, so adding to it changes nothing in
     * listsByKey.
     */
    public final List getList(String key) {
        List existing = (List) listsByKey.get(key);
        return existing != null ? existing : new ArrayList<>();
    }
}
