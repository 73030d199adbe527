/*
 * Runs one group operation on GroupSyncManager state, chosen by kind. Kind 0 joins with an invite
 * code, 1 leaves and 2 deletes a group, 3 confirms a prompt and may start key distribution, and 4
 * creates a group. Any other value selects the group named in value. Join and create take a new
 * generation first and compare it again after their network calls. A superseded action therefore
 * still stores its group but does not overwrite the newer status.
 */
package unnamed;

import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;

/** Runs one group action, selected by kind. */
public final class GroupActionTask implements Runnable {
    public final byte kind;
    public final String value;
    public final GroupSyncManager owner;

    public GroupActionTask(GroupSyncManager owner, String value, byte kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        PairingState pairing = null;
        switch (kind) {
        case 0: { // JOIN
            Clock clock = owner.clock;
            TalkAction store = owner.store;
            // Storing a new generation lets the checks below detect whether another action started
            // while this one waited on the network.
            int gen = owner.generation + 1;
            owner.generation = gen;
            (owner.status = new GroupStatus()).state = 1;
            owner.notifyChanged();
            String[] keys;
            try {
                keys = new String[3];
                // Fresh key material is made for each join; keys[0] is sent as this device's pub,
                // and all three are stored with the group.
                KeyTriple triple = Base64Util.newKeys();
                keys[0] = triple.first;
                keys[1] = triple.second;
                keys[2] = (String) triple.third;
            } catch (Exception e) {
                owner.reportFailure(gen, "generic");
                return;
            }
            Map response;
            try {
                response = owner.openRequest("join", Base64Util.mapOf("invite_code", value,
                        "name", ((Settings) store.target).getName(), "pub", keys[0]));
            } catch (NetworkException e) {
                owner.reportFailure(gen, GroupSyncManager.reasonOf(e));
                return;
            }
            // Counts join requests that got a response, whatever the later checks decide.
            owner.joinCount++;
            String groupId = Base64Util.getString(response, "group_id");
            String ownerPub = Base64Util.getString(response, "owner_pub");
            // An invalid group id or an empty owner key ends the join as a generic failure.
            if (Codec.isValidId(groupId) && ownerPub != null && ownerPub.length() != 0) {
                boolean sas2 = Base64Util.getBoolean(response, "sas2");
                if (sas2) {
                    ((Settings) store.target).putBoolean("wkgsas2", true);
                }
                // When the server sets sas2, pairing is built from the group id, this device's
                // key, the owner key and the encoded device secret.
                if (sas2) {
                    pairing = GroupSession.createChannel(groupId, keys[0], ownerPub,
                            Codec.encode(owner.deviceSecret), false);
                }
                // once the server has used sas2, a join without it is refused
                if (pairing == null && ((Settings) store.target).getBoolean("wkgsas2")) {
                    owner.reportFailure(gen, "sas_mismatch");
                } else {
                    String groupName = Base64Util.getString(response, "group_name");
                    JoinedGroup group = new JoinedGroup(groupId, groupName, keys[0], keys[1],
                            keys[2], ownerPub, clock.now());
                    group.paired = pairing != null;
                    group.pairCode = pairing != null ? pairing.code : "";
                    String ownerName = Base64Util.getString(response, "owner_name");
                    group.ownerName = ownerName == null ? "" : ownerName;
                    ArrayList groups = ((Settings) store.target).getGroups();
                    // Drops any earlier entry for the same group, iterating backwards so removals
                    // don't shift unvisited indices, before appending the new one.
                    for (int n = groups.size() - 1; n >= 0; n--) {
                        if (((JoinedGroup) groups.get(n)).id.equals(groupId)) {
                            groups.remove(n);
                        }
                    }
                    groups.add(group);
                    store.saveGroups(groups);
                    owner.pendingGroupId = groupId;
                    owner.pairing = pairing;
                    // The pending join stays open for 600000 ms, ten minutes from now.
                    owner.pendingDeadline = clock.now() + 600000L;
                    // If another action started during the request, the group is saved and synced
                    // but no joined status is shown.
                    if (gen != owner.generation) {
                        owner.syncGroups();
                    } else {
                        GroupStatus status = new GroupStatus();
                        status.state = 3;
                        status.groupId = groupId;
                        status.name = groupName == null ? "" : groupName;
                        // Without pairing, the user compares a 4-digit code from the owner key,
                        // this device's key and the group id; with pairing the dashes placeholder
                        // is shown.
                        status.code = pairing != null ? "----"
                                : GroupSession.shortCode(ownerPub, keys[0], groupId);
                        status.ownerName = group.ownerName;
                        owner.status = status;
                        owner.notifyChanged();
                        owner.onJoined();
                        owner.syncGroups();
                    }
                }
            } else {
                owner.reportFailure(gen, "generic");
            }
            return;
        }
        case 1: // LEAVE
            try {
                owner.request("leave", Base64Util.mapOf("group_id", value));
            } catch (NetworkException e) {
                // A 404 means the group is already gone server-side, so it is removed locally as
                // on success; any other failure keeps the group and shows the reason.
                if (e.httpStatus != 404) {
                    owner.showError(GroupSyncManager.reasonOf(e));
                    return;
                }
            }
            owner.removeGroup(value, "left");
            owner.notifyChanged();
            return;
        case 2: // DELETE (owner)
            try {
                owner.request("delete", Base64Util.mapOf("group_id", value));
            } catch (NetworkException e) {
                // Same 404 rule as leave: the local group is removed when the server no longer has
                // it.
                if (e.httpStatus != 404) {
                    owner.showError(GroupSyncManager.reasonOf(e));
                    return;
                }
            }
            owner.removeGroup(value, "deleted");
            owner.notifyChanged();
            return;
        case 3: { // CONFIRM
            owner.updatePrompt(value, null);
            GroupEntry entry = (GroupEntry) owner.sessions.get(value);
            // Distribution starts only for an open session without a ready key that is not already
            // distributing, and only when this device is the owner. The flag keeps a second
            // confirm from scheduling it twice.
            if (entry != null && !entry.distributing && !entry.session.isClosed()
                    && !entry.session.isReady()) {
                GroupOwner groupOwner = entry.session.findOwnerMember();
                if (groupOwner != null && entry.session.selfPub.equals(groupOwner.id)) {
                    entry.distributing = true;
                    owner.keyRetries++;
                    // The session task of kind 7 runs 5000 ms later.
                    owner.scheduler.schedule(5000L, new SessionTask(owner, entry, value, (byte) 7));
                }
            }
            owner.notifyChanged();
            return;
        }
        case 4: { // CREATE
            TalkAction store = owner.store;
            int gen = owner.generation + 1;
            owner.generation = gen;
            GroupStatus status = new GroupStatus();
            owner.status = status;
            status.state = 1;
            status.name = value;
            owner.notifyChanged();
            String[] keys;
            try {
                keys = new String[3];
                KeyTriple triple = Base64Util.newKeys();
                keys[0] = triple.first;
                keys[1] = triple.second;
                keys[2] = (String) triple.third;
            } catch (Exception e) {
                owner.reportFailure(gen, "generic");
                return;
            }
            Map response;
            try {
                response = owner.openRequest("create", Base64Util.mapOf("name", value, "pub", keys[0]));
            } catch (NetworkException e) {
                owner.reportFailure(gen, GroupSyncManager.reasonOf(e));
                return;
            }
            String groupId = Base64Util.getString(response, "group_id");
            if (!Codec.isValidId(groupId)) {
                owner.reportFailure(gen, "generic");
            } else {
                GroupRecord record = new GroupRecord(groupId, keys[0], keys[1], keys[2]);
                String name = Base64Util.getString(response, "name");
                // The server's name wins; the requested name is used when the response has none.
                record.name = name != null ? name : value;
                record.isOwner = true;
                record.ownerPub = keys[0];
                record.createdAt = owner.clock.now();
                store.addGroup(record);
                String selfPub = keys[0];
                Settings settings = (Settings) store.target;
                // The lookup runs only while the stored dev string is empty. Network errors during
                // it are swallowed, so creation still completes.
                if (((SharedPreferences) settings.prefs).getString("dev", "") == null
                        || ((SharedPreferences) settings.prefs).getString("dev", "").length() <= 0) {
                    // take this device's box from its entry in the new group's member list
                    try {
                        ArrayList groups = GroupSyncManager.getList(
                                owner.request("list", Base64Util.mapOf()), "groups");
                        int size = groups.size();
                        // The labelled break leaves both loops once this device's own member entry
                        // is found.
                        search:
                        for (int n = 0; n < size; n++) {
                            Map group = (Map) groups.get(n);
                            if (!groupId.equals(Base64Util.getString(group, "group_id"))) {
                                continue;
                            }
                            ArrayList members = GroupSyncManager.getList(group, "members");
                            int memberCount = members.size();
                            for (int m = 0; m < memberCount; m++) {
                                Map member = (Map) members.get(m);
                                if (selfPub.equals(Base64Util.getString(member, "pub"))) {
                                    String box = Base64Util.getString(member, "box");
                                    ((SharedPreferences) settings.prefs).edit()
                                            .putString("dev", box == null ? "" : box).apply();
                                    break search;
                                }
                            }
                        }
                    } catch (NetworkException ignored) {
                    }
                }
                GroupEntry entry = owner.openSession(record);
                if (entry == null) {
                    owner.reportFailure(gen, "generic");
                } else {
                    ArrayList members = new ArrayList();
                    // The creator starts as sole owner at snapshot version 0, so any real snapshot
                    // from the server replaces this list.
                    members.add(new GroupOwner(entry.session.selfPub,
                            ((Settings) store.target).getName(), "owner", keys[0], true));
                    entry.session.replaceMembers(0L, members);
                    GroupSession session = entry.session;
                    // A 32-byte random key at epoch 1 makes the new session ready at once.
                    // sendKeys then gets a recipient list holding only this device paired with its
                    // key.
                    byte[] groupKey = new byte[32];
                    new SecureRandom().nextBytes(groupKey);
                    session.setKey(1L, groupKey);
                    owner.createCount++;
                    ArrayList recipients = new ArrayList();
                    recipients.add(new String[]{entry.session.selfPub, keys[0]});
                    owner.sendKeys(entry, recipients);
                    if (gen == owner.generation) {
                        owner.selectGroup(gen, groupId);
                    } else {
                        owner.notifyChanged();
                    }
                }
            }
            return;
        }
        default:
            // Taking a new generation here also supersedes any pending join or create before the
            // group in value is selected.
            owner.selectGroup(++owner.generation, value);
            return;
        }
    }
}
