/*
 * A Peer that stands for one group and reads its data from a shared GroupSession store.
 * toContact builds a Contact snapshot from that store: per-member entries with an active flag,
 * the online count, the label, and the hidden and key status. Reads of the store's label and of
 * members are synchronized on the store object.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class GroupPeer extends Peer {
  public int queueDropCount;
  public int queuedCount;
  public int undecryptedCount;
  public int decryptedCount;
  public int keyUpdates;
  public int keyFailures;
  public int floorDeniedCount;
  public final LongKeyedCache senders = new LongKeyedCache();
  public final HashMap deviceTypes = new HashMap();
  public final LinkedHashMap heardBy =
      new LinkedHashMap();
  public final ArrayDeque pendingQueue =
      new ArrayDeque();
  public final String groupId;
  public final GroupSession store;

  public GroupPeer(String groupId, GroupSession store) {
    // The peer name gets a "g:" prefix, while groupId keeps the raw id that describe returns. For
    // example, id "abc" gives the peer name "g:abc" and describe returns "abc".
    super("g:" + groupId);
    this.groupId = groupId;
    this.store = store;
  }

  @Override
  public final Contact toContact() {
    ArrayList rows = new ArrayList();
    int onlineMembers = 0;
    ArrayList members = store.getMembers();
    for (int i = 0, n = members.size(); i < n; i++) {
      GroupMember member = (GroupMember) members.get(i);
      boolean isMe = member.id.equals(store.selfId);
      // Your own entry counts as active only while this peer's state is 2. Other members use the
      // online flag they reported.
      boolean active = isMe ? state == 2 : member.online;
      if (active) onlineMembers++;
      rows.add(new Member(member.id, member.name, member.role, active, isMe));
    }
    GroupMember owner = store.findOwnerMember();
    if (owner != null) {
      owner.pub.equals(store.selfId);
    }
    String label;
    synchronized (store) {
      label = store.label;
    }
    // This needs at least two active members. Your own active entry plus one online peer makes 2,
    // which gives true.
    boolean online = onlineMembers > 1;
    // The group is hidden if this peer is removed or the store reports itself closed.
    boolean hidden = removed || store.isClosed();
    boolean hasKey = store.isReady();
    return new Contact(name, label, "group", true, state,
        online, hidden, hasKey, rows.size(), onlineMembers, rows);
  }

  @Override
  public final String describe() {
    return groupId;
  }

  public final String nameOf(String box) {
    GroupMember member;
    if (box == null) {
      member = null;
    } else {
      synchronized (store) {
        member = (GroupMember) store.members.get(box);
      }
    }
    // A null key or an unknown key gives an empty string, never null.
    return member == null ? "" : member.name;
  }
}
