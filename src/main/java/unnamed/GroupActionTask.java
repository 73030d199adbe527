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
    public final GroupSyncManager manager;

    public GroupActionTask(GroupSyncManager manager, String value, byte kind) {
        this.kind = kind;
        this.manager = manager;
        this.value = value;
    }

    @Override
    public void run() {
        PairingState pairing = null;
        switch (kind) {
        case 0: { // JOIN
            TalkApiClient clock = manager.apiClient;
            GroupStore store = manager.prefsStore;
            // Storing a new generation lets the checks below detect whether another action started
            // while this one waited on the network.
            int gen = manager.generation + 1;
            manager.generation = gen;
            (manager.status = new GroupState()).kind = 1;
            manager.publishState();
            String[] keys;
            try {
                keys = new String[3];
                // Fresh key material is made for each join; keys[0] is sent as this device's pub,
                // and all three are stored with the group.
                PairingIdentity identity = CryptoUtil.newIdentity();
                keys[0] = identity.id;
                keys[1] = (String) identity.key;
                keys[2] = identity.name;
            } catch (Exception e) {
                manager.setErrorState(gen, "generic");
                return;
            }
            Map response;
            try {
                response = manager.postRegistered("join", CryptoUtil.mapOf("invite_code", value,
                        "name", store.prefs.getMe(), "pub", keys[0]));
            } catch (NetworkException e) {
                manager.setErrorState(gen, GroupSyncManager.describeError(e));
                return;
            }
            // Counts join requests that got a response, whatever the later checks decide.
            manager.joinCount++;
            String groupId = CryptoUtil.getString(response, "group_id");
            String ownerPub = CryptoUtil.getString(response, "owner_pub");
            // An invalid group id or an empty owner key ends the join as a generic failure.
            if (TalkUtils.isValidId22(groupId) && ownerPub != null && ownerPub.length() != 0) {
                boolean sas2 = CryptoUtil.getBoolean(response, "sas2");
                if (sas2) {
                    store.prefs.setUiFlag("wkgsas2", true);
                }
                // When the server sets sas2, pairing is built from the group id, this device's
                // key, the owner key and a fresh random nonce.
                if (sas2) {
                    pairing = GroupSession.newExchange(groupId, keys[0], ownerPub,
                            CryptoUtil.randomHex(manager.random), false);
                }
                // once the server has used sas2, a join without it is refused
                if (pairing == null && store.prefs.getUiFlag("wkgsas2")) {
                    manager.setErrorState(gen, "sas_mismatch");
                } else {
                    String groupName = CryptoUtil.getString(response, "group_name");
                    PendingInvite invite = new PendingInvite(groupId, groupName, keys[0], keys[1],
                            keys[2], ownerPub, clock.now());
                    invite.sas2 = pairing != null;
                    invite.nonce = pairing != null ? pairing.ownNonce : "";
                    String ownerName = CryptoUtil.getString(response, "owner_name");
                    invite.ownerName = ownerName == null ? "" : ownerName;
                    ArrayList<PendingInvite> invites = store.prefs.getPendingGroups();
                    // Drops any earlier entry for the same group, iterating backwards so removals
                    // don't shift unvisited indices, before appending the new one.
                    for (int n = invites.size() - 1; n >= 0; n--) {
                        if (invites.get(n).groupId.equals(groupId)) {
                            invites.remove(n);
                        }
                    }
                    invites.add(invite);
                    store.savePendingInvites(invites);
                    manager.activeGroupId = groupId;
                    manager.activeSession = pairing;
                    // The pending join stays open for 600000 ms, ten minutes from now.
                    manager.activeExpiresAt = clock.now() + GroupSyncManager.PENDING_LIFETIME_MS;
                    // If another action started during the request, the group is saved and synced
                    // but no joined status is shown.
                    if (gen != manager.generation) {
                        manager.syncGroups();
                    } else {
                        GroupState status = new GroupState();
                        status.kind = 3;
                        status.groupId = groupId;
                        status.name = groupName == null ? "" : groupName;
                        // Without pairing, the user compares a 4-digit code from the owner key,
                        // this device's key and the group id; with pairing the dashes placeholder
                        // is shown.
                        status.code = pairing != null ? "----"
                                : GroupSession.shortCode(ownerPub, keys[0], groupId);
                        status.detail = invite.ownerName;
                        manager.status = status;
                        manager.publishState();
                        manager.onJoined();
                        manager.syncGroups();
                    }
                }
            } else {
                manager.setErrorState(gen, "generic");
            }
            return;
        }
        case 1: // LEAVE
            try {
                manager.postGroupRequest("leave", CryptoUtil.mapOf("group_id", value));
            } catch (NetworkException e) {
                // A 404 means the group is already gone server-side, so it is removed locally as
                // on success; any other failure keeps the group and shows the reason.
                if (e.httpStatus != 404) {
                    manager.setPendingNotice(GroupSyncManager.describeError(e));
                    return;
                }
            }
            manager.removeGroup(value, "left");
            manager.publishState();
            return;
        case 2: // DELETE (owner)
            try {
                manager.postGroupRequest("delete", CryptoUtil.mapOf("group_id", value));
            } catch (NetworkException e) {
                // Same 404 rule as leave: the local group is removed when the server no longer has
                // it.
                if (e.httpStatus != 404) {
                    manager.setPendingNotice(GroupSyncManager.describeError(e));
                    return;
                }
            }
            manager.removeGroup(value, "deleted");
            manager.publishState();
            return;
        case 3: { // CONFIRM
            manager.refreshMemberKeys(value, null);
            OpenGroup entry = manager.groupsById.get(value);
            // Distribution starts only for an open session without a ready key that is not already
            // distributing, and only when this device is the owner. The flag keeps a second
            // confirm from scheduling it twice.
            if (entry != null && !entry.rotationScheduled && !entry.crypto.isClosed()
                    && !entry.crypto.isReady()) {
                GroupMember groupOwner = entry.crypto.findOwnerMember();
                if (groupOwner != null && entry.crypto.selfId.equals(groupOwner.id)) {
                    entry.rotationScheduled = true;
                    manager.keyCheckCount++;
                    // The session task of kind 7 runs 5000 ms later.
                    manager.queue.postDelayed(5000L, new ScheduledTask(manager, entry, value, (byte) 7));
                }
            }
            manager.publishState();
            return;
        }
        case 4: { // CREATE
            GroupStore store = manager.prefsStore;
            int gen = manager.generation + 1;
            manager.generation = gen;
            GroupState status = new GroupState();
            manager.status = status;
            status.kind = 1;
            status.name = value;
            manager.publishState();
            String[] keys;
            try {
                keys = new String[3];
                PairingIdentity identity = CryptoUtil.newIdentity();
                keys[0] = identity.id;
                keys[1] = (String) identity.key;
                keys[2] = identity.name;
            } catch (Exception e) {
                manager.setErrorState(gen, "generic");
                return;
            }
            Map response;
            try {
                response = manager.postRegistered("create", CryptoUtil.mapOf("name", value, "pub", keys[0]));
            } catch (NetworkException e) {
                manager.setErrorState(gen, GroupSyncManager.describeError(e));
                return;
            }
            String groupId = CryptoUtil.getString(response, "group_id");
            if (!TalkUtils.isValidId22(groupId)) {
                manager.setErrorState(gen, "generic");
            } else {
                GroupRecord record = new GroupRecord(groupId, keys[0], keys[1], keys[2]);
                String name = CryptoUtil.getString(response, "name");
                // The server's name wins; the requested name is used when the response has none.
                record.name = name != null ? name : value;
                record.isOwner = true;
                record.ownerPub = keys[0];
                record.createdAt = manager.apiClient.now();
                store.saveGroup(record);
                String selfPub = keys[0];
                PairStore settings = store.prefs;
                // The lookup runs only while the stored dev string is empty. Network errors during
                // it are swallowed, so creation still completes.
                if (((SharedPreferences) settings.holder).getString("dev", "") == null
                        || ((SharedPreferences) settings.holder).getString("dev", "").length() <= 0) {
                    // take this device's box from its entry in the new group's member list
                    try {
                        ArrayList groups = GroupSyncManager.getMapList(
                                manager.postGroupRequest("list", CryptoUtil.mapOf()), "groups");
                        int size = groups.size();
                        // The labelled break leaves both loops once this device's own member entry
                        // is found.
                        search:
                        for (int n = 0; n < size; n++) {
                            Map group = (Map) groups.get(n);
                            if (!groupId.equals(CryptoUtil.getString(group, "group_id"))) {
                                continue;
                            }
                            ArrayList members = GroupSyncManager.getMapList(group, "members");
                            int memberCount = members.size();
                            for (int m = 0; m < memberCount; m++) {
                                Map member = (Map) members.get(m);
                                if (selfPub.equals(CryptoUtil.getString(member, "pub"))) {
                                    String box = CryptoUtil.getString(member, "box");
                                    ((SharedPreferences) settings.holder).edit()
                                            .putString("dev", box == null ? "" : box).apply();
                                    break search;
                                }
                            }
                        }
                    } catch (NetworkException ignored) {
                    }
                }
                OpenGroup entry = manager.openGroup(record);
                if (entry == null) {
                    manager.setErrorState(gen, "generic");
                } else {
                    ArrayList members = new ArrayList();
                    // The creator starts as sole owner at snapshot version 0, so any real snapshot
                    // from the server replaces this list.
                    members.add(new GroupMember(entry.crypto.selfId,
                            store.prefs.getMe(), "owner", keys[0], true));
                    entry.crypto.replaceMembers(0L, members);
                    GroupSession session = entry.crypto;
                    // A 32-byte random key at epoch 1 makes the new session ready at once.
                    // sendKeys then gets a recipient list holding only this device paired with its
                    // key.
                    byte[] groupKey = new byte[32];
                    new SecureRandom().nextBytes(groupKey);
                    session.setKey(1L, groupKey);
                    manager.createCount++;
                    ArrayList recipients = new ArrayList();
                    recipients.add(new String[]{entry.crypto.selfId, keys[0]});
                    manager.sendWraps(entry, recipients);
                    if (gen == manager.generation) {
                        manager.requestInvite(gen, groupId);
                    } else {
                        manager.publishState();
                    }
                }
            }
            return;
        }
        default:
            // Taking a new generation here also supersedes any pending join or create before the
            // group in value is selected.
            manager.requestInvite(++manager.generation, value);
            return;
        }
    }
}
