/*
 * Tracks one group's members, its current symmetric group key and the epoch numbers that decide
 * which keys and snapshots are accepted. Member snapshots and single updates both keep at most one
 * owner. Once pinnedPub is set and found among the members, rebuildKeyIndex fixes each member's
 * key in pubByMember, after which key changes for indexed members are refused. acceptKey unwraps a
 * newer key from the owner with prv, and decryptFor uses the key only while isReady holds. The
 * unsynchronized helpers are called here from within synchronized methods; close or self-removal
 * wipes the key and makes every mutator return early.
 */
package unnamed;

/**
 * Group membership and the current group key.
 */
public final class GroupSession {
    public final String groupId;
    public final String selfId;
    public final java.security.PrivateKey prv;
    /**
     * Current group key. The old array is zero-filled whenever it is replaced or dropped, so a
     * reference obtained earlier must not be used after a key change.
     */
    public byte[] key;
    /**
     * Highest epoch seen from setKey, acceptKey or a member snapshot; replaceMembers ignores
     * snapshots older than this.
     */
    public long version;
    /**
     * Epoch of the key currently held, -1 when none. isReady requires it to equal version, so a
     * newer snapshot leaves the session not ready until a matching key arrives.
     */
    public long keyEpoch = -1L;
    public boolean closed;
    // pinned owner key
    public String pinnedPub;
    /**
     * Counts acceptKey calls that found no usable owner key.
     */
    public int failCount;
    public String label = "";
    /**
     * Keyed by member id in insertion order; updateMember looks members up by the id it receives,
     * and the first owner in this order wins in replaceMembers.
     */
    public final java.util.LinkedHashMap members = new java.util.LinkedHashMap();
    // member id to key, filled while the pinned key is among the members
    public final java.util.HashMap pubByMember = new java.util.HashMap();

    public GroupSession(String groupId, String selfId, java.security.PrivateKey prv) {
        this.groupId = groupId;
        this.selfId = selfId;
        this.prv = prv;
    }

    // 4-digit code derived from both keys and the salt, independent of their order
    public static String shortCode(String a, String b, String salt) {
        // Ordering the two keys makes both sides compute the same code whichever key they hold as
        // a.
        String lo = a.compareTo(b) <= 0 ? a : b;
        String hi = lo == a ? b : a;
        try {
            java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
            byte[] h = sha.digest(("robin-walkie-gjoin|" + salt + "|" + lo + "|" + hi)
                    .getBytes("UTF-8"));
            // The first four hash bytes form an unsigned big-endian number (0 to 4294967295). Its
            // remainder mod 10000 is zero-padded to four digits; e.g. n = 123456789 gives 6789.
            long n = ((h[0] & 255L) << 24) | ((h[1] & 255L) << 16)
                    | ((h[2] & 255L) << 8) | (h[3] & 255L);
            return String.format(java.util.Locale.ROOT, "%04d", n % 10000L);
        } catch (Exception e) {
            // A digest or encoding failure yields the dashes placeholder rather than an exception.
            return "----";
        }
    }

    public static PairingState newExchange(String groupId, String myPub, String peerPub,
                                           String nonce, boolean initiator) {
        // Returns null when groupId, myPub or nonce is missing. Otherwise the result binds the
        // group id with myPub in one label and with peerPub in the other.
        if (groupId == null || myPub == null || nonce == null) return null;
        return new PairingState(initiator,
                "gjoin|" + groupId + "|" + myPub,
                "gjoin|" + groupId + "|" + peerPub, nonce);
    }

    public synchronized long getVersion() {
        return version;
    }

    public synchronized boolean isReady() {
        // Ready needs a key whose epoch equals the latest known version and a session that is
        // still open.
        return key != null && keyEpoch == version && !closed;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized long getKeyEpoch() {
        return keyEpoch;
    }

    public synchronized int getMemberCount() {
        return members.size();
    }

    public synchronized java.util.ArrayList getMembers() {
        return new java.util.ArrayList(members.values());
    }

    // snapshots apply atomically and monotonically; stale full lists are ignored
    public synchronized void replaceMembers(long snapshotVersion, java.util.ArrayList next) {
        // Equal versions are applied again, so replaying the current snapshot is harmless; version
        // only moves forward at the end.
        if (closed || snapshotVersion < version) return;
        members.clear();
        int n = next.size();
        for (int i = 0; i < n; i++) {
            GroupMember member = (GroupMember) next.get(i);
            members.put(member.id, member);
        }
        // exactly one owner: first wins so role attribution is unambiguous
        GroupMember owner = null;
        java.util.Collection values = members.values();
        for (java.util.Iterator it = values.iterator(); it.hasNext(); ) {
            GroupMember member = (GroupMember) it.next();
            if (!"owner".equals(member.role)) continue;
            if (owner == null) {
                owner = member;
            } else {
                member.role = "member";
            }
        }
        // Runs after the list is replaced so new members get indexed once the pinned key is
        // present; existing index entries are never overwritten.
        rebuildKeyIndex();
        if (snapshotVersion > version) version = snapshotVersion;
    }

    public synchronized void updateMember(String id, String name, String role,
                                          String pub, boolean online, boolean removed) {
        if (closed) return;
        // Removal of this device is handled like close: the key is wiped and the session closed,
        // so all later updates are dropped.
        if (id.equals(selfId) && removed) {
            closed = true;
            members.clear();
            if (key != null) java.util.Arrays.fill(key, (byte) 0);
            key = null;
            keyEpoch = -1L;
            return;
        }
        if (removed) {
            members.remove(id);
            pubByMember.remove(id);
            return;
        }
        GroupMember member = (GroupMember) members.get(id);
        if (member == null) {
            // An unknown member is added only when it comes with a key; a presence update without
            // one is ignored.
            if (pub == null || pub.isEmpty()) return;
            member = new GroupMember(id, name, role == null ? "member" : role,
                    pub, online);
            members.put(id, member);
            if ("owner".equals(member.role)) demoteOtherOwners(id);
            rebuildKeyIndex();
            return;
        }
        if (name != null && !name.isEmpty()) member.name = name;
        // A new key for a known member is taken only when the index has no key for it or already
        // holds this one, so an indexed member's key cannot be swapped.
        if (pub != null && !pub.isEmpty() && !pub.equals(member.pub)) {
            // a key already recorded in the index is kept for this member
            String indexed = (String) pubByMember.get(id);
            if (indexed == null || indexed.equals(pub)) member.pub = pub;
        }
        if (role != null) {
            member.role = role;
            // Promoting a member to owner demotes every other owner, keeping a single owner.
            if ("owner".equals(role)) demoteOtherOwners(id);
        }
        member.online = online;
    }

    public void demoteOtherOwners(String skip) {
        java.util.Collection all = members.values();
        for (java.util.Iterator it = all.iterator(); it.hasNext(); ) {
            GroupMember existing = (GroupMember) it.next();
            if (!existing.id.equals(skip) && "owner".equals(existing.role)) {
                existing.role = "member";
            }
        }
    }

    public synchronized int getFailCount() {
        return failCount;
    }

    public synchronized void setLabel(String name) {
        label = name == null ? "" : name;
    }

    public synchronized void close() {
        closed = true;
        members.clear();
        if (key != null) java.util.Arrays.fill(key, (byte) 0);
        key = null;
        keyEpoch = -1L;
    }

    /**
     * Installs a locally made key at the given epoch; version and keyEpoch both become epoch, so the
     * session is ready at once if it holds members.
     */
    public synchronized void setKey(long epoch, byte[] gk) {
        if (closed) return;
        if (key != null) java.util.Arrays.fill(key, (byte) 0);
        key = gk;
        keyEpoch = epoch;
        version = epoch;
    }

    public GroupMember findOwnerMember() {
        synchronized (this) {
            for (java.util.Iterator it = members.values().iterator(); it.hasNext(); ) {
                GroupMember member = (GroupMember) it.next();
                if ("owner".equals(member.role)) {
                    return member;
                }
            }
            return null;
        }
    }

    // accepts a newer group key wrapped with the owner's key
    public synchronized boolean acceptKey(long epoch, String wrap) {
        // Refused before unwrapping: epochs older than version, or not newer than the held key, so
        // replays of the current or older keys do nothing.
        if (closed || prv == null) return false;
        if (epoch < version) return false;
        if (epoch <= keyEpoch) return false;
        String ownerPub = resolvePub(findOwnerMember());
        if (ownerPub == null) {
            failCount++;
            return false;
        }
        try {
            EpochKey env = CryptoUtil.unwrapGroupKey(
                    prv, ownerPub, groupId, epoch, wrap);
            // The epoch inside the unwrapped envelope becomes keyEpoch, not the requested epoch,
            // and it too must exceed the held one.
            if (env == null || env.epoch <= keyEpoch) return false;
            if (key != null) java.util.Arrays.fill(key, (byte) 0);
            key = env.key;
            keyEpoch = env.epoch;
            // Raising version to the new keyEpoch keeps isReady true for the key just accepted.
            if (keyEpoch > version) version = keyEpoch;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // owner key; if it differs from the pinned key, it is refused while the pinned
    // key is still held by a member, else accepted only when it matches the index
    public String resolvePub(GroupMember owner) {
        if (owner == null || owner.pub == null) return null;
        // Example: pinned P while the owner reports Q. If any member still holds P, the result is
        // null; otherwise Q is used only when pubByMember maps the owner id to Q.
        if (pinnedPub != null && !owner.pub.equals(pinnedPub)) {
            java.util.Collection all = members.values();
            for (java.util.Iterator it = all.iterator(); it.hasNext(); ) {
                GroupMember existing = (GroupMember) it.next();
                if (pinnedPub.equals(existing.pub)) return null;
            }
            return owner.pub.equals(pubByMember.get(owner.id)) ? owner.pub : null;
        }
        return owner.pub;
    }

    public synchronized byte[] decryptFor(String senderId) {
        if (!isReady()) return null;
        GroupMember member = (GroupMember) members.get(senderId);
        if (member == null || member.pub == null) return null;
        String indexed = (String) pubByMember.get(senderId);
        // A sender whose current key differs from the indexed one is refused instead of being
        // decrypted with the changed key.
        if (indexed != null && !indexed.equals(member.pub)) return null;
        try {
            // The held key's epoch (keyEpoch) and the sender's key both take part in decryption.
            return CryptoUtil.senderKey(key, groupId, keyEpoch, member.pub);
        } catch (Exception ignored) {
            return null;
        }
    }

    public void rebuildKeyIndex() {
        // Indexes only while the pinned key is held by some member; each member keeps its first
        // indexed key, and members without a key are skipped.
        if (pinnedPub == null) return;
        java.util.Collection all = members.values();
        boolean pinnedSeen = false;
        for (java.util.Iterator it = all.iterator(); it.hasNext(); ) {
            GroupMember m = (GroupMember) it.next();
            if (pinnedPub.equals(m.pub)) pinnedSeen = true;
        }
        if (!pinnedSeen) return;
        for (java.util.Iterator it = all.iterator(); it.hasNext(); ) {
            GroupMember m = (GroupMember) it.next();
            if (m.pub == null || pubByMember.containsKey(m.id)) continue;
            pubByMember.put(m.id, m.pub);
        }
    }

    public synchronized String getPubFor(String memberId) {
        return (String) pubByMember.get(memberId);
    }
}
