/*
 * The group snapshot GroupSyncManager.publishState hands the screens (TalkService.groupSnapshot,
 * TalkActivity.groupSnapshot): the flow state, the waiting joiners per owned group, the open groups'
 * names by id and the ids of the groups this device owns.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public final class GroupSnapshot {
    public GroupState state = new GroupState();
    public final LinkedHashMap pendingByGroup = new LinkedHashMap<>();
    public final LinkedHashMap groupNames = new LinkedHashMap<>();
    public final HashSet ownedGroups = new HashSet<>();

    /**
     * A missing group yields a new empty list that is not stored, so adding to it changes nothing in
     * pendingByGroup.
     */
    public final List getPending(String groupId) {
        List existing = (List) pendingByGroup.get(groupId);
        return existing != null ? existing : new ArrayList<>();
    }
}
