/*
 * Keeps the client's view of its talk groups in step with the server and runs the key work each
 * side of a group needs. syncGroups is the hub: it lists groups, opens or renames local sessions,
 * reopens them when the device key changes, drops groups the server no longer reports and, as
 * owner, drives the commit and reveal code exchange for each waiting joiner. Joiners use
 * requestInvite and pollGroupStatus, and owners hand out fresh group keys through rotateEpoch and
 * sendWraps. Every request goes through postGroupRequest, and every state change ends in
 * publishState, which gives the UI a copied snapshot and decides whether quick polling is needed.
 */
package unnamed;

import android.content.SharedPreferences;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GroupSyncManager {

    /**
     * Ten minutes (10 × 60 × 1000 = 600000 ms). A pending joiner younger than this keeps polling
     * quick, and it is the fallback lifetime of an invite code when the server sends no expiry.
     */
    static final long PENDING_LIFETIME_MS = 10 * 60 * 1000L;
    /**
     * Cap on waiting joiners listed per group in one sync; further server rows are skipped.
     */
    static final int MAX_PENDING_PER_GROUP = 50;

    /**
     * Values from PairingState.receive and applyStep that syncGroups reacts to: 1 means the commit
     * must be sent, 3 the nonce must be revealed, 4 the code can be shown. pollGroupStatus also
     * checks the raw values 2 (send our nonce) and 5 (codes don't match).
     */
    static final int STEP_NEED_COMMIT = 1;
    static final int STEP_NEED_REVEAL = 3;
    static final int STEP_READY = 4;

    public final TalkApiClient apiClient;

    public final TaskQueue queue;

    public final GroupStore prefsStore;

    /**
     * Set by publishState from the same conditions scheduleNextPoll uses for its quick interval;
     * volatile so other threads read the latest value.
     */
    public volatile boolean needsPoll;

    /**
     * The single poll task currently posted, kept so syncGroups and scheduleNextPoll can cancel it
     * before posting another; at most one is pending.
     */
    public GroupSyncTask pollRunnable;

    /**
     * Open sessions keyed by group id, in the order they were opened; filled by openGroup and
     * emptied by removeGroup.
     */
    public final LinkedHashMap<String, OpenGroup> groupsById = new LinkedHashMap<String, OpenGroup>();

    /**
     * Together with activeGroupId, describes a join this device is waiting on; once the clock
     * passes this value, syncGroups ends the join as not approved.
     */
    public long activeExpiresAt;

    public final SecureRandom random = new SecureRandom();

    /**
     * When false, syncGroups and scheduleNextPoll return right after cancelling any scheduled
     * poll, so no polling happens.
     */
    public boolean enabled;

    /**
     * Screen state for the UI. In this class kind 1 means a code is being requested, 2 a code is
     * shown, 3 a join is waiting for approval, 4 the join finished and 5 an error. It is mostly
     * replaced by a new object instead of being edited.
     */
    public GroupState status = new GroupState();

    /**
     * Owner-side code exchanges keyed by group id, joiner device key and joiner public key; pruned
     * at the end of each sync to the triples the server still lists.
     */
    public final HashMap<String, PairingState> sasCache = new HashMap<String, PairingState>();

    /**
     * Waiting joiners per owned group, rebuilt from scratch by every syncGroups and copied into
     * each UI snapshot.
     */
    public final LinkedHashMap<String, List<PendingMember>> pendingByGroup =
            new LinkedHashMap<String, List<PendingMember>>();

    /**
     * This table and sasByKey are keyed by group id and joiner device key joined with a bar; both
     * are cleared and refilled on each sync.
     */
    public final HashMap<String, String> peerPubKeys = new HashMap<String, String>();

    public final HashMap<String, String> sasByKey = new HashMap<String, String>();

    /**
     * Invite-code expiry per group; a future value keeps polling quick. Entries are dropped once
     * expired or when their group is no longer open.
     */
    public final HashMap<String, Long> joinDeadlines = new HashMap<String, Long>();

    /**
     * Role string the server last reported per group; isOwner falls back to it when the roster
     * names no owner.
     */
    public final HashMap<String, String> roles = new HashMap<String, String>();

    public int requestCount;
    /**
     * Tag for user-started requests: requestInvite and setErrorState compare the value they were
     * given with the current one and ignore results from an older request.
     */
    public int generation;

    /**
     * Upper bound on the entries putBoxTypes adds to one map.
     */
    private static final int MAX_DEVICE_KEYS = 512;

    /**
     * Maps each row's device key to its device type and skips rows with a missing or empty key.
     * The size check comes before each put, so once the map holds 512 keys nothing is added or
     * overwritten. syncGroups calls it twice on one map, first for members and then for waiting
     * joiners, so below the cap a later row replaces an earlier one with the same key.
     */
    public static void putBoxTypes(HashMap<String, String> out, ArrayList<Map<String, Object>> rows) {
        int i = 0;
        for (int n = rows.size(); i < n; i++) {
            Map<String, Object> row = rows.get(i);
            String box = CryptoUtil.getString(row, "box");
            if (box != null && !box.isEmpty() && out.size() < MAX_DEVICE_KEYS) {
                out.put(box, TalkUtils.deviceType(box, CryptoUtil.getString(row, "type")));
            }
        }
    }

    /**
     * Group this device is currently joining; pollGroupStatus does nothing while it is null.
     */
    public String activeGroupId;
    /**
     * Makes sure the delayed follow-up after a member reply is posted only once.
     */
    public boolean waitScheduled;

    /**
     * Joiner-side code exchange for the active join, advanced by pollGroupStatus.
     */
    public PairingState activeSession;

    /**
     * One-shot notice for the next snapshot; publishState clears it once a UI host has taken it.
     */
    public String pendingNotice;

    public int resumedJoinCount;

    /**
     * Both hosts are read into a local before use because either may change on another thread; a
     * null host just skips that step.
     */
    public volatile TalkController cacheHost;
    public volatile TalkController uiHost;

    public int repinCount;

    /**
     * Diagnostic counters and texts updated by the request and key paths below; none of them
     * changes control flow.
     */
    public int failureCount;
    public String lastError = "";
    public int wrapSuccessCount;
    public int wrapFailureCount;
    public String lastEpochInfo = "";

    public int rotationCount;

    public int joinCount;

    public int rejectedCount;

    public int leaveCount;

    public int approvedCount;

    public int keyCheckCount;

    public boolean fastPoll;

    public int createCount;

    /**
     * Turns a failed request into a short key for the UI, and HTTP status 0 is treated as no
     * network. Examples: 429 gives rate_limited, 404 with reason http_404 gives bad_code, and 500
     * with reason http_500 gives generic. Any reason not starting with http_ is passed through
     * unchanged.
     */
    public static String describeError(NetworkException e) {
        int http = e.httpStatus;
        String reason = e.reason;
        if (http == 0) return "network";
        // A 503 is split by its reason: one reason maps to unavailable, any other to try_again.
        if (http == 503) {
            return "walkie_unavailable".equals(reason) ? "unavailable" : "try_again";
        }
        if (http == 429) return "rate_limited";
        if ("bad_code".equals(reason) || (http == 404 && reason.startsWith("http_"))) {
            return "bad_code";
        }
        return reason.startsWith("http_") ? "generic" : reason;
    }

    public GroupSyncManager(TalkApiClient apiClient, TaskQueue queue,
            GroupStore prefsStore, ResetFlowAction resetAction) {
        this.apiClient = apiClient;
        this.queue = queue;
        this.prefsStore = prefsStore;
    }

    /**
     * Posts to the group endpoint with the given suffix. A reply whose ok flag is false becomes an
     * NetworkException with status 200 and the server's error text. That throw is inside the try, so
     * it is counted in failureCount and lastError like a transport failure before it is rethrown.
     */
    public final Map<String, Object> postGroupRequest(String group, LinkedHashMap<String, Object> body) throws NetworkException {
        requestCount++;
        try {
            Map<String, Object> result = apiClient.sendRequest("/api/talk/group/" + group, body, true);
            if (!CryptoUtil.getBoolean(result, "ok")) {
                throw new NetworkException(200, CryptoUtil.getString(result, "error"));
            }
            return result;
        } catch (NetworkException e) {
            failureCount++;
            lastError = group + " " + e.httpStatus + " " + e.reason;
            throw e;
        }
    }

    /**
     * Works like postGroupRequest but first makes sure this client is registered. Registration
     * runs once, guarded by a stored flag, using the stored display name or a fixed default when
     * the name is null or empty.
     */
    public final Map<String, Object> postRegistered(String group, LinkedHashMap<String, Object> body) throws NetworkException {
        PairStore prefs = prefsStore.prefs;
        if (!prefs.getUiFlag("registered")) {
            String name = prefs.getMe();
            apiClient.register(name == null || name.isEmpty() ? "Robin Talk" : name);
            prefs.setUiFlag("registered", true);
        }
        try {
            return postGroupRequest(group, body);
        } catch (NetworkException e) {
            // Register again when the server no longer knows this client, then retry once.
            boolean stale = (e.httpStatus == 409 && "not_registered".equals(e.reason))
                    || (e.httpStatus == 401 && "unknown_phone".equals(e.reason));
            if (!stale) throw e;
            String name = prefs.getMe();
            apiClient.register(name == null || name.isEmpty() ? "Robin Talk" : name);
            prefs.setUiFlag("registered", true);
            // A failure here reaches the caller, so the request is retried at most once per call.
            return postGroupRequest(group, body);
        }
    }

    /**
     * Derives needsPoll, then hands the UI a snapshot. Polling is wanted while a join is active
     * and unexpired, while a code is being requested (kind 1), while any invite code is unexpired,
     * or while any unresolved joiner is under ten minutes old. For example, a joiner created 4
     * minutes ago keeps it true and one created 11 minutes ago does not.
     */
    public final void publishState() {
        long now = apiClient.now();
        boolean poll = (activeGroupId != null && now < activeExpiresAt)
                || status.kind == 1;
        Iterator<Long> deadlines = joinDeadlines.values().iterator();
        while (deadlines.hasNext()) {
            Long exp = deadlines.next();
            if (exp != null && exp.longValue() > now) poll = true;
        }
        Iterator<List<PendingMember>> pending = pendingByGroup.values().iterator();
        while (pending.hasNext()) {
            for (PendingMember p : pending.next()) {
                if (!p.isResolved() && now - p.createdAt < PENDING_LIFETIME_MS) poll = true;
            }
        }
        needsPoll = poll;
        TalkController host = uiHost;
        if (host == null) return;
        // The state and the pending lists are copied so later edits on this side don't change what
        // the UI thread reads; the PendingMember objects themselves are shared.
        GroupSnapshot snapshot = new GroupSnapshot();
        GroupState current = status;
        GroupState copy = new GroupState();
        copy.kind = current.kind;
        copy.groupId = current.groupId;
        copy.name = current.name;
        copy.code = current.code;
        copy.sas = current.sas;
        copy.error = current.error;
        copy.detail = current.detail;
        snapshot.state = copy;
        Iterator<Map.Entry<String, List<PendingMember>>> pit = pendingByGroup.entrySet().iterator();
        while (pit.hasNext()) {
            Map.Entry<String, List<PendingMember>> e = pit.next();
            snapshot.pendingByGroup.put(e.getKey(), new ArrayList<PendingMember>(e.getValue()));
        }
        Iterator<OpenGroup> git = groupsById.values().iterator();
        while (git.hasNext()) {
            OpenGroup s = git.next();
            snapshot.groupNames.put(s.record.id, s.record.name);
            if (isOwner(s)) snapshot.ownedGroups.add(s.record.id);
        }
        // The notice is taken and cleared only here, after a host is known, so each notice goes
        // into exactly one snapshot.
        String notice = pendingNotice;
        pendingNotice = null;
        // Stored on the controller as well as posted, so the controller holds it before the posted
        // task runs.
        host.service.groupSnapshot = snapshot;
        host.service.handler.post(new DispatchTask(snapshot, notice, (byte) 10));
    }

    /**
     * Deletes every stored invite for the group, walking backwards so removals don't shift indexes
     * still to be visited, and saves the list even when nothing matched.
     */
    public final void removePendingInvite(String groupId) {
        ArrayList<PendingInvite> invites = prefsStore.prefs.getPendingGroups();
        for (int i = invites.size() - 1; i >= 0; i--) {
            if (invites.get(i).groupId.equals(groupId)) invites.remove(i);
        }
        prefsStore.savePendingInvites(invites);
    }

    /**
     * Shows an error only for the current request; a stale generation just republishes the
     * unchanged state. A null error becomes network.
     */
    public final void setErrorState(int issuedGeneration, String error) {
        if (issuedGeneration != generation) { publishState(); return; }
        GroupState failed = new GroupState();
        failed.kind = 5;
        failed.error = error == null ? "network" : error;
        status = failed;
        publishState();
    }

    /**
     * Asks the server for an invite code for a group, moving the state from kind 1 (requesting) to
     * kind 2 (code shown), or to kind 5 on any failure.
     */
    public final void requestInvite(int issuedGeneration, String groupId) {
        OpenGroup session = groupsById.get(groupId);
        GroupState pending = new GroupState();
        status = pending;
        pending.kind = 1;
        pending.groupId = groupId;
        pending.name = session == null ? "" : session.record.name;
        publishState();
        Map<String, Object> reply;
        try {
            reply = postRegistered("invite", CryptoUtil.mapOf("group_id", groupId));
        } catch (NetworkException e) {
            setErrorState(issuedGeneration, describeError(e));
            return;
        }
        // A newer request started while this one was in flight; its result is dropped without
        // touching the state.
        if (issuedGeneration != generation) return;
        String code = CryptoUtil.getString(reply, "code");
        // By CryptoUtil.digitCount the code must have exactly 8 digits; anything else is reported
        // as generic.
        if (code == null || CryptoUtil.digitCount(code) != 8) {
            setErrorState(issuedGeneration, "generic");
            return;
        }
        GroupState pendingShow = new GroupState();
        pendingShow.kind = 2;
        pendingShow.groupId = groupId;
        pendingShow.name = session != null ? session.record.name : "";
        pendingShow.code = code;
        // Without an expires_at from the server, the code is assumed to last ten minutes from now.
        // Recording it in joinDeadlines keeps polling quick until then.
        long expires = CryptoUtil.getLong(reply, "expires_at", apiClient.now() + PENDING_LIFETIME_MS);
        status = pendingShow;
        joinDeadlines.put(groupId, Long.valueOf(expires));
        scheduleNextPoll();
        publishState();
    }

    /**
     * The roster's owner entry decides when there is one. Otherwise the role from the last sync is
     * used, which is null, and so false, for a group never listed.
     */
    public final boolean isOwner(OpenGroup session) {
        GroupMember owner = session.crypto.findOwnerMember();
        if (owner != null) {
            return session.crypto.selfId.equals(owner.id);
        }
        return "owner".equals(roles.get(session.record.id));
    }

    /**
     * Joiner side of a pending join: asks for the join status of activeGroupId and feeds the
     * owner's commit and reveal from the reply into the code exchange.
     */
    public final void pollGroupStatus() {
        final String groupId = activeGroupId;
        if (groupId == null) return;
        Map<String, Object> reply;
        try {
            reply = postGroupRequest("jstatus", CryptoUtil.mapOf("group_id", groupId));
        } catch (NetworkException e) {
            // A 404 means the join no longer exists. The rejection is shown only if the UI is
            // still waiting on this group, but the stored invite and the active join are always
            // cleared. Other errors leave everything as it is for the next poll.
            if (e.httpStatus == 404) {
                if (status.kind == 3 && groupId.equals(status.groupId)) {
                    GroupState rejected = new GroupState();
                    rejected.kind = 5;
                    rejected.error = "rejected";
                    rejected.groupId = groupId;
                    status = rejected;
                }
                removePendingInvite(groupId);
                activeGroupId = null;
                activeSession = null;
                rejectedCount++;
                publishState();
            }
            return;
        }
        String st = CryptoUtil.getString(reply, "state");
        if ("member".equals(st)) {
            // The first member reply posts one follow-up task after 300 ms and stops. Later member
            // replies do nothing here, and syncGroups deals with the group once it appears in its
            // list.
            if (!waitScheduled) {
                waitScheduled = true;
                queue.postDelayed(300L, new GroupSyncTask(this, (byte) 2));
                return;
            }
        } else {
            PairingState session = activeSession;
            // The exchange is advanced only while it has neither produced a code nor failed.
            if (session != null && session.sas == null && session.failure == null) {
                int step = session.receive(CryptoUtil.getString(reply, "peer_commit"), null,
                        CryptoUtil.getString(reply, "peer_reveal"));
                // Step 2 means our nonce must go to the server. applyStep runs only after the post
                // succeeds, so a failed post leaves the session at this step for the next poll.
                if (step == 2) {
                    try {
                        postGroupRequest("jnonce", CryptoUtil.mapOf(
                                "group_id", groupId, "nonce", session.ownNonce));
                        step = session.applyStep(step);
                    } catch (NetworkException e) {
                        return;
                    }
                }
                // Step 5 means the codes don't match. The join is abandoned the same way as on a
                // 404, with sas_mismatch shown if the UI is waiting on this group.
                if (step == 5) {
                    if (status.kind == 3 && groupId.equals(status.groupId)) {
                        GroupState rejected = new GroupState();
                        rejected.kind = 5;
                        rejected.error = "sas_mismatch";
                        status = rejected;
                    }
                    removePendingInvite(groupId);
                    activeGroupId = null;
                    activeSession = null;
                    publishState();
                } else if (step == STEP_READY && session.sas != null) {
                    if (status.kind == 3 && groupId.equals(status.groupId)) {
                        status.sas = session.sas;
                    }
                    ArrayList<PendingInvite> invites = prefsStore.prefs.getPendingGroups();
                    for (int i = 0, n = invites.size(); i < n; i++) {
                        PendingInvite invite = invites.get(i);
                        if (invite.groupId.equals(groupId)) invite.sasShown = true;
                    }
                    prefsStore.savePendingInvites(invites);
                    publishState();
                }
            }
        }
    }

    /** A new join waits for its own first member reply. */
    public final void onJoined() {
        waitScheduled = false;
    }

    /**
     * Owner: removes a member from the group on this manager's queue; the server tells the member
     * and the others, and the roster change re-keys the group.
     */
    public final void removeMember(String groupId, String box) {
        post(new GroupSyncTask(this, groupId, box));
    }

    public final void setPendingNotice(String key) {
        pendingNotice = key;
        publishState();
    }

    public final void post(Runnable r) {
        queue.postDelayed(0L, r);
    }

    /**
     * Full refresh against the server's group list. Order matters: the device-key check runs
     * before sessions are used, the per-sync tables are cleared before being refilled, groups
     * missing from the list are removed only after all listed ones are handled, and polling is
     * rescheduled and state published last. A failed list request only reschedules the next poll.
     */
    @SuppressWarnings("unchecked")
    public final void syncGroups() {
        // Any poll already posted is cancelled first, so a sync started another way doesn't leave
        // a second one queued.
        GroupSyncTask scheduled = pollRunnable;
        if (scheduled != null) {
            queue.cancel(scheduled);
            pollRunnable = null;
        }
        if (!enabled) return;
        // Nothing is open, being joined, invited or stored, so the request is skipped and the UI
        // is only refreshed.
        if (groupsById.isEmpty() && activeGroupId == null
                && prefsStore.prefs.getPendingGroups().isEmpty()
                && prefsStore.prefs.getGroups().isEmpty()) {
            publishState();
            return;
        }
        Map<String, Object> reply;
        try {
            reply = postRegistered("list", CryptoUtil.mapOf());
        } catch (NetworkException e) {
            scheduleNextPoll();
            return;
        }
        apiClient.now();
        ArrayList<Map<String, Object>> entries = getMapList(reply, "groups");
        // Own key per group, taken from stored groups and then stored invites, so an invite's
        // value wins for the same id.
        HashMap<String, String> myPubByGroup = new HashMap<String, String>();
        ArrayList<GroupRecord> persisted = prefsStore.prefs.getGroups();
        for (int i = 0, n = persisted.size(); i < n; i++) {
            GroupRecord r = persisted.get(i);
            myPubByGroup.put(r.id, r.myPub);
        }
        ArrayList<PendingInvite> invites = prefsStore.prefs.getPendingGroups();
        for (int i = 0, n = invites.size(); i < n; i++) {
            PendingInvite p = invites.get(i);
            myPubByGroup.put(p.groupId, p.myPub);
        }
        // When our own device key changed on the server, reopen groups created under the old one.
        for (int i = 0, n = entries.size(); i < n; i++) {
            // For each listed group with a known own key, the member row whose pub equals that
            // key supplies a box value. When that value differs from the one stored under dev, it
            // is stored and every open session built with another device id is taken out of the
            // map and reopened.
            Map<String, Object> server = entries.get(i);
            String myPub = myPubByGroup.get(CryptoUtil.getString(server, "group_id"));
            if (myPub == null) continue;
            ArrayList<Map<String, Object>> members = getMapList(server, "members");
            for (int j = 0, m = members.size(); j < m; j++) {
                Map<String, Object> member = members.get(j);
                if (!myPub.equals(CryptoUtil.getString(member, "pub"))) continue;
                String dev = CryptoUtil.getString(member, "box");
                if (dev == null || dev.isEmpty()) continue;
                // The new value is written before reopening because openGroup reads dev to pick
                // the device id, and apply updates the in-memory preferences at once.
                if (!dev.equals(((SharedPreferences) prefsStore.prefs.holder).getString("dev", ""))) {
                    ((SharedPreferences) prefsStore.prefs.holder).edit().putString("dev", dev).apply();
                    // A copy is iterated because the removal and openGroup both change groupsById.
                    ArrayList<OpenGroup> snapshot = new ArrayList<OpenGroup>(groupsById.values());
                    for (int k = 0, sn = snapshot.size(); k < sn; k++) {
                        OpenGroup session = snapshot.get(k);
                        GroupRecord r = session.record;
                        if (!dev.equals(session.crypto.selfId)) {
                            groupsById.remove(r.id);
                            openGroup(r);
                        }
                    }
                }
            }
        }
        // groupIds collects every valid listed id for the removal pass, and livePairs collects the
        // exchange keys still in use.
        HashSet<String> groupIds = new HashSet<String>();
        ArrayList<PendingInvite> pendingGroups = prefsStore.prefs.getPendingGroups();
        pendingByGroup.clear();
        peerPubKeys.clear();
        sasByKey.clear();
        HashSet<String> livePairs = new HashSet<String>();
        boolean pendingChanged = false;
        for (int i = 0, n = entries.size(); i < n; i++) {
            Map<String, Object> server = entries.get(i);
            String groupId = CryptoUtil.getString(server, "group_id");
            // Rows whose id fails TalkUtils.isValidId22 are skipped and never added to groupIds.
            if (!TalkUtils.isValidId22(groupId)) continue;
            groupIds.add(groupId);
            OpenGroup session = groupsById.get(groupId);
            // Listed but not open: either a join to finish or a join to abandon.
            if (session == null) {
                PendingInvite pending = null;
                for (int j = 0, m = pendingGroups.size(); j < m; j++) {
                    PendingInvite p = pendingGroups.get(j);
                    // An invite that was accepted but never marked handled means the code exchange
                    // never finished. The server membership is dropped, ignoring any error, and
                    // the user is asked to join again.
                    if (p.groupId.equals(groupId) && p.sas2 && !p.sasShown) pending = p;
                }
                if (pending != null) {
                    leaveCount++;
                    try {
                        postGroupRequest("leave", CryptoUtil.mapOf("group_id", groupId));
                    } catch (NetworkException ignored) {
                    }
                    // Every stored invite for this group is removed; the flag makes the list get
                    // saved once after the loop.
                    for (int j = pendingGroups.size() - 1; j >= 0; j--) {
                        if (pendingGroups.get(j).groupId.equals(groupId)) {
                            pendingGroups.remove(j);
                            pendingChanged = true;
                        }
                    }
                    if (groupId.equals(activeGroupId)) {
                        activeGroupId = null;
                        activeSession = null;
                    }
                    GroupState gone = new GroupState();
                    gone.kind = 5;
                    gone.error = "join_again";
                    gone.groupId = groupId;
                    status = gone;
                    continue;
                }
                // The record comes from a stored invite (the last one if several match) with
                // joinedAt set to now, or failing that from a stored group. A listed group with
                // neither is skipped.
                GroupRecord record = null;
                for (int j = 0, m = pendingGroups.size(); j < m; j++) {
                    PendingInvite p = pendingGroups.get(j);
                    if (p.groupId.equals(groupId)) {
                        record = new GroupRecord(groupId, p.myPub, p.keyKind, p.privateKey);
                        record.ownerPub = p.ownerPub;
                        record.joinedAt = apiClient.now();
                    }
                }
                if (record == null) {
                    ArrayList<GroupRecord> stored = prefsStore.prefs.getGroups();
                    for (int j = 0, m = stored.size(); j < m; j++) {
                        GroupRecord p = stored.get(j);
                        if (p.id.equals(groupId)) {
                            record = p;
                            break;
                        }
                    }
                }
                if (record == null) continue;
                String serverName = CryptoUtil.getString(server, "name");
                if (serverName != null) record.name = serverName;
                // The record is saved and its invite removed before the session is opened, so a
                // failure in openGroup still leaves the group stored.
                prefsStore.saveGroup(record);
                for (int j = pendingGroups.size() - 1; j >= 0; j--) {
                    if (pendingGroups.get(j).groupId.equals(groupId)) {
                        pendingGroups.remove(j);
                        pendingChanged = true;
                    }
                }
                session = openGroup(record);
                // A key that can't be decoded leaves the group unopened with the reason in
                // lastError; the next sync finds the stored record and tries again.
                if (session == null) continue;
                // The join this device was waiting for is complete, so a waiting screen switches
                // to kind 4 with the group's name.
                if (groupId.equals(activeGroupId)) {
                    if (status.kind == 3 && groupId.equals(status.groupId)) {
                        status.kind = 4;
                        status.name = record.name;
                    }
                    activeGroupId = null;
                    activeSession = null;
                }
            } else {
                // A server rename is copied to the record, the crypto label and storage, but only
                // when the name actually changed.
                String serverName = CryptoUtil.getString(server, "name");
                if (serverName != null && !serverName.equals(session.record.name)) {
                    session.record.name = serverName;
                    session.crypto.setLabel(serverName);
                    prefsStore.saveGroup(session.record);
                }
            }
            String role = CryptoUtil.getString(server, "role");
            if (role != null) roles.put(groupId, role);
            // Device key to type for members and waiting joiners, pushed into this group's
            // connection target if there is one; the swap runs under the connection state's lock.
            HashMap<String, String> devices = new HashMap<String, String>();
            putBoxTypes(devices, getMapList(server, "members"));
            putBoxTypes(devices, getMapList(server, "pending"));
            TalkController host = cacheHost;
            if (host != null) {
                TalkManager mod = host.service.engine;
                if (mod != null) {
                    synchronized (mod) {
                        Peer t = (Peer) mod.peers.get("g:" + groupId);
                        if (t instanceof GroupPeer) { ((GroupPeer) t).deviceTypes.clear(); ((GroupPeer) t).deviceTypes.putAll(devices); }
                    }
                }
            }
            // Only owners see and confirm waiting joiners, and the check uses this reply's role,
            // not the stored one.
            if (!"owner".equals(CryptoUtil.getString(server, "role"))) continue;
            ArrayList<PendingMember> list = new ArrayList<PendingMember>();
            ArrayList<Map<String, Object>> waiting = getMapList(server, "pending");
            for (int j = 0, m = waiting.size(); j < m; j++) {
                Map<String, Object> entry = waiting.get(j);
                String dev = CryptoUtil.getString(entry, "box");
                String pub = CryptoUtil.getString(entry, "pub");
                // Rows missing either key are skipped and at most 50 joiners are kept; the dash
                // placeholder is shown until a code exists.
                if (dev == null || pub == null || dev.isEmpty() || pub.isEmpty()) continue;
                if (list.size() >= MAX_PENDING_PER_GROUP) continue;
                String sas = "----";
                {
                    GroupRecord record = session.record;
                    String myPub = record.myPub;
                    PairStore prefs = prefsStore.prefs;
                    // Rows without sas2 get the one-step code, but only until a sas2 row has been
                    // seen on this device. After that the stored flag keeps the placeholder for
                    // such rows.
                    if (!CryptoUtil.getBoolean(entry, "sas2")) {
                        if (!prefs.getUiFlag("wkgsas2")) {
                            sas = GroupSession.shortCode(myPub, pub, record.id);
                        }
                    } else {
                        prefs.setUiFlag("wkgsas2", true);
                        // One exchange per group, device and key. A new one is created only when
                        // none is cached and the row says no commit is set yet.
                        String cacheKey = record.id + "|" + dev + "|" + pub;
                        PairingState mine = sasCache.get(cacheKey);
                        if (mine == null && !CryptoUtil.getBoolean(entry, "commit_set")) {
                            mine = GroupSession.newExchange(record.id, myPub, pub,
                                    CryptoUtil.randomHex(random), true);
                            if (mine != null) {
                                sasCache.put(cacheKey, mine);
                            }
                        }
                        if (mine != null) {
                            // The peer nonce from the row is fed in, then each due step is posted
                            // and applied in turn within this sync: the commit at step 1, the
                            // nonce reveal at step 3. The commit hash is sent only by the
                            // initiator, otherwise null. A failed post ends the chain and the
                            // session stays at that step for the next sync.
                            int step = mine.receive(null, CryptoUtil.getString(entry, "peer_nonce"), null);
                            try {
                                if (step == STEP_NEED_COMMIT) {
                                    String commit = mine.initiator
                                            ? CryptoUtil.commitHash(mine.first, mine.second, mine.ownNonce) : null;
                                    postGroupRequest("jcommit", CryptoUtil.mapOf("group_id", record.id, "box", dev, "commit", commit));
                                    step = mine.applyStep(step);
                                }
                                if (step == STEP_NEED_REVEAL) {
                                    postGroupRequest("jreveal",
                                            CryptoUtil.mapOf("group_id", record.id, "box", dev, "nonce", mine.ownNonce));
                                    step = mine.applyStep(step);
                                }
                                if (step == STEP_READY && mine.sas != null) {
                                    sas = mine.sas;
                                }
                            } catch (NetworkException ex) {
                                // The code stays hidden until the exchange completes.
                            }
                        }
                    }
                }
                // Each entry holds the sanitized name or an empty one, the device type, the code
                // or placeholder, and the server's at time, or 0 if absent.
                String name = TalkUtils.sanitizeDisplayName(CryptoUtil.getString(entry, "name"));
                list.add(new PendingMember(groupId, dev, name == null ? "" : name,
                        TalkUtils.deviceType(dev, CryptoUtil.getString(entry, "type")), sas,
                        CryptoUtil.getLong(entry, "at", 0L)));
                // The public key joins livePairs too, so a joiner presenting a new key gets a new
                // exchange.
                peerPubKeys.put(groupId + "|" + dev, pub);
                sasByKey.put(groupId + "|" + dev, sas);
                livePairs.add(groupId + "|" + dev + "|" + pub);
            }
            // Groups with no valid waiting joiner get no entry at all.
            if (!list.isEmpty()) pendingByGroup.put(groupId, list);
        }
        // Exchanges for joiners the server no longer lists are dropped.
        sasCache.keySet().retainAll(livePairs);
        if (pendingChanged) prefsStore.savePendingInvites(pendingGroups);
        // Open groups missing from the reply are removed with the reason removed. A copy of the
        // keys is iterated because removeGroup edits the map.
        ArrayList<String> cached = new ArrayList<String>(groupsById.keySet());
        for (int i = 0, n = cached.size(); i < n; i++) {
            String id = cached.get(i);
            if (!groupIds.contains(id)) removeGroup(id, "removed");
        }
        long now = apiClient.now();
        String gid = activeGroupId;
        // A join past its window ends, and a waiting screen shows not_approved.
        if (gid != null && now > activeExpiresAt) {
            if (status.kind == 3 && gid.equals(status.groupId)) {
                GroupState expired = new GroupState();
                expired.kind = 5;
                expired.error = "not_approved";
                status = expired;
            }
            activeGroupId = null;
            activeSession = null;
            gid = null;
        }
        // Still joining, so the join status is checked in the same pass.
        if (gid != null) pollGroupStatus();
        // Invite deadlines that have passed or belong to groups that are not open are forgotten.
        Iterator<Map.Entry<String, Long>> due = joinDeadlines.entrySet().iterator();
        while (due.hasNext()) {
            Map.Entry<String, Long> d = due.next();
            if (d.getValue() == null || d.getValue().longValue() < now
                    || !groupsById.containsKey(d.getKey())) {
                due.remove();
            }
        }
        scheduleNextPoll();
        publishState();
    }

    /**
     * Retries are posted after 10 s for attempt 1, 30 s for attempt 2 and 90 s for attempt 3; a
     * fourth attempt is never scheduled.
     */
    public final void scheduleRetry(String groupId, String deviceId, String pub, int attempt) {
        if (attempt > 3) return;
        PeerKeyRetry retry = new PeerKeyRetry(this, groupId, deviceId, pub, attempt);
        long delay = attempt == 1 ? 10000L : attempt == 2 ? 30000L : 90000L;
        queue.postDelayed(delay, retry);
    }

    /**
     * Installs a fresh 32-byte random key for the given epoch, then wraps it for each roster
     * member whose device key can be matched, in batches of up to 40. For example, 95 matched
     * members give requests of 40, 40 and 15.
     */
    public final void rotateEpoch(OpenGroup session, long epoch) {
        byte[] fresh = new byte[32];
        new SecureRandom().nextBytes(fresh);
        session.crypto.setKey(epoch, fresh);
        rotationCount++;
        ArrayList<String[]> targets = new ArrayList<String[]>();
        int skippedNoKey = 0;
        ArrayList<GroupMember> roster = session.crypto.getMembers();
        for (int i = 0, n = roster.size(); i < n; i++) {
            GroupMember resolved = roster.get(i);
            String memberPub = resolved.pub;
            String user = resolved.id;
            // Only members whose device key matches a locally known key get the new epoch key.
            boolean trusted;
            // Members with no device key are never included. This device must match the record's
            // own key. Others must match the key pinned for them or, in a group that is not
            // closed, the key learned into pubByMember.
            if (memberPub == null) {
                trusted = false;
            } else if (user.equals(session.crypto.selfId)) {
                trusted = memberPub.equals(session.record.myPub);
            } else {
                String pinned = session.record.pinnedByMember.get(user);
                if (pinned != null && pinned.equals(memberPub)) {
                    trusted = true;
                } else {
                    if (session.record.closed) {
                        trusted = false;
                    } else {
                        String pub = session.record.pubByMember.get(user);
                        trusted = pub != null && pub.equals(memberPub);
                    }
                }
            }
            if (!trusted) {
                skippedNoKey++;
                continue;
            }
            targets.add(new String[] { user, memberPub });
        }
        // Example: epoch 7 with 12 matched and 2 unmatched members reads epoch 7 for 12 (2 not
        // compared — no key).
        lastEpochInfo = "epoch " + epoch + " for " + targets.size()
                + (skippedNoKey > 0 ? " (" + skippedNoKey + " not compared \u2014 no key)" : "");
        for (int i = 0; i < targets.size(); i += 40) {
            sendWraps(session, targets.subList(i,
                    Math.min(targets.size(), i + 40)));
        }
        publishState();
    }

    public final void scheduleNextPoll() {
        GroupSyncTask scheduled = pollRunnable;
        if (scheduled != null) {
            queue.cancel(scheduled);
            pollRunnable = null;
        }
        if (!enabled) return;
        long now = apiClient.now();
        boolean quick = activeGroupId != null && now < activeExpiresAt;
        Iterator<Long> due = joinDeadlines.values().iterator();
        while (due.hasNext()) {
            Long exp = due.next();
            if (exp != null && exp.longValue() > now) quick = true;
        }
        Iterator<List<PendingMember>> pending = pendingByGroup.values().iterator();
        while (pending.hasNext()) {
            for (PendingMember p : pending.next()) {
                if (!p.isResolved() && now - p.createdAt < PENDING_LIFETIME_MS) quick = true;
            }
        }
        if (apiClient.recentRequestCount() > 900) quick = false;
        boolean hosting = false;
        Iterator<OpenGroup> all = groupsById.values().iterator();
        while (all.hasNext()) {
            OpenGroup g = all.next();
            if (isOwner(g)) hosting = true;
        }
        long interval = quick ? 5000L
                : !hosting ? -1L
                : fastPoll ? 15000L : 60000L;
        if (interval > 0) {
            GroupSyncTask task = new GroupSyncTask(this, (byte) 5);
            queue.postDelayed(interval, task);
            pollRunnable = task;
        }
    }

    /**
     * Wraps the group key for each member and device-key pair and posts all of them in one
     * request. The epoch is read once at the start. A member is wrapped only while the key is
     * ready, the epoch hasn't moved, a private key exists and this device is the roster owner, so
     * a rotation during the loop leaves the later members out.
     */
    @SuppressWarnings("unchecked")
    public final Map<String, Object> sendWraps(OpenGroup session, List<String[]> assignments) {
        long epoch = session.crypto.getKeyEpoch();
        ArrayList<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
        for (int i = 0, n = assignments.size(); i < n; i++) {
            String[] pair = assignments.get(i);
            GroupSession crypto = session.crypto;
            String pub = pair[1];
            String wrapped = null;
            // The checks and the wrap run under one hold of the crypto lock.
            synchronized (crypto) {
                // Only the owner wraps, and only for the epoch this batch was started with.
                if (crypto.isReady() && crypto.keyEpoch == epoch && crypto.prv != null && pub != null) {
                    GroupMember owner = crypto.findOwnerMember();
                    if (owner != null && crypto.selfId.equals(owner.id)) {
                        try {
                            wrapped = CryptoUtil.wrapGroupKey(crypto.prv, pub, crypto.groupId,
                                    crypto.keyEpoch, crypto.key);
                        } catch (Exception e) {
                            // This member is skipped.
                        }
                    }
                }
            }
            if (wrapped != null) {
                entries.add(CryptoUtil.mapOf("box", pair[0], "wrap", wrapped));
            }
        }
        // With nothing to send, no request is made and null is returned.
        if (entries.isEmpty()) {
            lastError = "no wraps";
            return null;
        }
        try {
            LinkedHashMap<String, Object> body = CryptoUtil.mapOf(
                    "group_id", session.record.id, "epoch", Long.valueOf(epoch),
                    "wraps", entries);
            Map<String, Object> reply = postGroupRequest("wrap", body);
            // Result rows whose ok is false count as rejected, and a reply with no results list
            // counts every entry as a success. Example: 10 entries with 2 rows not ok add 8
            // successes and 2 failures.
            int rejected = 0;
            Object resultsValue = reply == null ? null : reply.get("results");
            List<Object> results = resultsValue instanceof List ? (List<Object>) resultsValue : null;
            if (results != null) {
                Iterator<Object> resultsIt = results.iterator();
                while (resultsIt.hasNext()) {
                    Object row = resultsIt.next();
                    if (row instanceof Map && !CryptoUtil.getBoolean((Map<String, Object>) row, "ok")) rejected++;
                }
            }
            wrapSuccessCount += entries.size() - rejected;
            wrapFailureCount += rejected;
            return reply;
        } catch (NetworkException e) {
            wrapFailureCount += entries.size();
            return null;
        }
    }

    /**
     * Learns and stores keys for an open group that is not closed. Member keys from the roster are
     * recorded only while the record is unconfirmed, not closed and its owner key differs from
     * myPub. The record becomes confirmed once this device is the roster owner, which ends that
     * learning. The record is saved once, and only when something changed.
     */
    public final void refreshMemberKeys(String groupId, String ownerPub) {
        OpenGroup session = groupsById.get(groupId);
        if (session == null) return;
        GroupRecord r = session.record;
        if (session.crypto.isClosed()) {
            return;
        }
        boolean changed = false;
        GroupMember owner = session.crypto.findOwnerMember();
        boolean wasOwner = owner != null && owner.id.equals(session.crypto.selfId);
        boolean trustMembers = !r.confirmed && !r.closed
                && !r.ownerPub.equals(r.myPub);
        if (trustMembers) {
            ArrayList<GroupMember> ms = session.crypto.getMembers();
            for (int i = 0, n = ms.size(); i < n; i++) {
                GroupMember m = ms.get(i);
                GroupSession crypto = session.crypto;
                String pub;
                synchronized (crypto) {
                    pub = (String) crypto.pubByMember.get(m.id);
                }
                // Keys are added or replaced only while pubByMember holds fewer than 500 entries.
                if (pub != null && !pub.equals(r.pubByMember.get(m.id))
                        && r.pubByMember.size() < 500) {
                    r.pubByMember.put(m.id, pub);
                    changed = true;
                }
            }
            GroupSession crypto = session.crypto;
            String selfPub = crypto.getPubFor(crypto.selfId);
            if (selfPub != null && !selfPub.equals(r.pubByMember.get(session.crypto.selfId))) {
                r.pubByMember.put(session.crypto.selfId, selfPub);
                changed = true;
            }
        }
        if (wasOwner && !r.closed && !r.confirmed) {
            r.confirmed = true;
            changed = true;
        }
        // A new owner key from the caller is taken when it differs from both the stored one and
        // myPub; null leaves it unchanged.
        if (ownerPub != null && !ownerPub.equals(r.ownerPub) && !ownerPub.equals(r.myPub)) {
            r.ownerPub = ownerPub;
            repinCount++;
            changed = true;
        }
        if (changed) prefsStore.saveGroup(r);
    }

    /**
     * Returns the open session for the record and creates it only once. When the group's private
     * key can't be decoded it returns null with lastError set, and nothing is added to the map.
     */
    public final OpenGroup openGroup(GroupRecord record) {
        OpenGroup existing = groupsById.get(record.id);
        if (existing != null) return existing;
        OpenGroup session = new OpenGroup(record);
        PrivateKey key;
        try {
            key = CryptoUtil.loadPrivateKey(record.keyKind, record.privateKey);
        } catch (Exception e) {
            lastError = "group key " + e.getClass().getSimpleName();
            return null;
        }
        // Device id: the stored dev value when non-empty, else the identity's, else empty.
        String deviceId = "";
        String stored = ((SharedPreferences) prefsStore.prefs.holder).getString("dev", "");
        if (stored != null && stored.length() > 0) {
            deviceId = stored;
        } else {
            PairingIdentity identity = apiClient.signer;
            if (identity != null) {
                deviceId = identity.name;
            }
        }
        session.crypto = new GroupSession(record.id, deviceId, key);
        session.crypto.setLabel(record.name);
        // The stored owner key is pinned only if the crypto has no pin yet.
        if (record.ownerPub.length() > 0) {
            GroupSession crypto = session.crypto;
            String pin = record.ownerPub;
            synchronized (crypto) {
                if (crypto.pinnedPub == null && pin != null && !pin.isEmpty()) {
                    crypto.pinnedPub = pin;
                    crypto.rebuildKeyIndex();
                }
            }
        }
        // Seed the roster from stored member keys; used only if the owner's key is among them.
        if (!record.closed && record.ownerPub.length() != 0
                && !record.pubByMember.isEmpty()) {
            ArrayList<GroupMember> members = new ArrayList<GroupMember>();
            boolean found = false;
            Iterator<Map.Entry<String, String>> it = record.pubByMember.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> e = it.next();
                // Each stored key becomes a roster entry, marked owner when it equals the record's
                // owner key.
                boolean isOwner = e.getValue().equals(record.ownerPub);
                found |= isOwner;
                members.add(new GroupMember(e.getKey(), "", isOwner ? "owner" : "member",
                        e.getValue(), false));
            }
            if (found) session.crypto.replaceMembers(0L, members);
        }
        groupsById.put(record.id, session);
        TalkController host = cacheHost;
        if (host != null) host.registerGroup(record.id, session.crypto);
        return session;
    }

    /**
     * Forgets a group everywhere. It closes its crypto, deletes its stored record and per-group
     * entry, removes its connection target, clears the per-group tables and tells the UI the name
     * and the given reason. It also works when the group was not open, and the name is then empty.
     */
    public final void removeGroup(String id, String kind) {
        OpenGroup gone = groupsById.remove(id);
        String goneName = gone == null ? "" : gone.record.name;
        if (gone != null) gone.crypto.close();
        PairStore prefs = prefsStore.prefs;
        synchronized (prefs) {
            // The list is rewritten and written synchronously with commit while the prefs lock is
            // held.
            ArrayList<GroupRecord> records = prefs.getGroups();
            for (int i = records.size() - 1; i >= 0; i--) {
                if (records.get(i).id.equals(id)) records.remove(i);
            }
            ((SharedPreferences) prefs.holder).edit().putString("groups", Base64Util.encodeGroups(records)).commit();
            prefs.removeHistory("g:" + id);
        }
        TalkController host = cacheHost;
        if (host != null) {
            TalkManager mod = host.service.engine;
            if (mod != null) mod.removePeer("g:" + id);
            host.service.scheduleSave();
        }
        pendingByGroup.remove(id);
        roles.remove(id);
        joinDeadlines.remove(id);
        String shownId = status.groupId;
        // Only an invite-code screen for this group is reset; other states are kept.
        if (shownId != null && shownId.equals(id) && status.kind == 2) {
            status = new GroupState();
        }
        TalkController ui = uiHost;
        if (ui != null) ui.service.handler.post(
                new ScheduledTask(id, goneName, kind));
    }

    /**
     * Reads a list of maps from reply data without failing: a null source or a value that isn't a
     * list gives an empty list, and items that aren't maps are skipped. The list returned is new,
     * but the maps in it are the source's own.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Map<String, Object>> getMapList(Map<String, Object> source, String key) {
        ArrayList<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        final Object raw = source == null ? null : source.get(key);
        if (!(raw instanceof List<?>)) return out;
        final List<Object> list = (List<Object>) raw;
        for (int i = 0, n = list.size(); i < n; i++) {
            final Object item = list.get(i);
            if (item instanceof Map<?, ?>) out.add((Map<String, Object>) item);
        }
        return out;
    }
}
