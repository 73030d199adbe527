/*
 * Runs the joining side (the one that types the code) of one pairing session against the talk
 * pairing API. poll reads the status endpoint and checks that the peer's key, role and kind stay
 * consistent. It feeds the peer commit, nonce and reveal values to the commitment state machine,
 * posts the SAS to the UI once, and reschedules itself through schedulePoll. A confirmed state
 * leads to completePairing, which checks the pair id and the activity's current joinIdentity before
 * saving a PairRecord. stop sets cancelled, which poll, schedulePoll and finish all honour.
 */
package unnamed;

import app.britetro.talk.TalkActivity;

import java.util.Map;

/**
 * Drives one pairing: polls the pairing status and walks the commit/reveal exchange until the
 * pair is confirmed, then stores it. Anything out of order cancels the pairing.
 */
public final class JoinSession {
    public final TalkApiClient client;
    public final TaskQueue scheduler;
    public final TalkActivity activity;
    public final String pairCode;
    public final String ownName;
    public final String ownPub;
    public final String nonce;
    public final String token;
    public String sessionId;
    public String peerName = "";
    public String peerKind;

    /**
     * Must be set before the first poll that is not confirmed, because that path reads
     * commitment.sas without a null check on commitment.
     */
    public PairingState commitment;
    /**
     * The peer key this session expects: a status reply with a different pub ends the session with
     * sas_mismatch.
     */
    public String peerPub;
    public boolean multi, allowRepair, cancelled;
    public String peerType = "car";
    /**
     * sasPosted stops the SAS from being posted to the UI more than once; localReady must be true
     * before a confirmed state is accepted.
     */
    public boolean sasPosted, localReady;
    /** One in-flight poll; cancelled by the next schedulePoll / stop so none can pile up. */
    public Runnable pollTask;
    /**
     * poll passes this same instance to every schedulePoll call.
     */
    public final JoinTask pollRunnable = new JoinTask(this, (byte) 1);

    public JoinSession(TalkApiClient client, TaskQueue scheduler, TalkActivity activity,
                    String pairCode, String ownName, String ownPub, String nonce, String token) {
        this.client = client;
        this.scheduler = scheduler;
        this.activity = activity;
        this.pairCode = pairCode;
        this.ownName = ownName;
        this.ownPub = ownPub;
        this.nonce = nonce;
        this.token = token;
    }

    /** Schedules the next poll after the delay; no-op once stopped. Any pending poll is cancelled. */
    public final void schedulePoll(final long delay, final Runnable next) {
        if (cancelled) return;
        if (pollTask != null) scheduler.cancel(pollTask);
        pollTask = next;
        scheduler.postDelayed(delay, pollTask);
    }

    /**
     * Ends the session on an error path: stop first so no poll runs afterwards, then cancel on the
     * server, then report the reason with true; once stopped, later calls do nothing.
     */
    public final void finish(String reason) {
        if (cancelled) return;
        stop();
        // Server cancellation is best effort: a NetworkException is swallowed so the reason still
        // reaches the activity.
        try {
            client.cancelPairing(sessionId, pairCode);
        } catch (NetworkException ignored) {
        }
        activity.postVerify(this, reason, true);
    }

    /** On CONFIRMED with pair_id. */
    public final void completePairing(final String pairId) {
        // Stopping first means every return below leaves the session stopped, including the
        // failure returns.
        stop();
        if (!TalkUtils.isValidId22(pairId)) {
            activity.postVerify(this, "generic", false);
            return;
        }

        PairingIdentity result = new PairingIdentity(pairId, peerName, peerPub, ownPub, allowRepair);
        result.key = peerType;
        PairingIdentity current = activity.joinIdentity;
        // The result is stored only while the activity is still verifying this same peer; a
        // missing or different verify job gets a generic failure.
        if (current == null || !current.id.equals(ownPub)) {
            activity.postVerify(this, "generic", false);
            return;
        }
        boolean existingPair = activity.network.settings.findPair(pairId) != null;
        // An existing record for pairId is rejected unless allowRepair is set.
        if (!allowRepair && existingPair) {
            activity.postVerify(this, "already_paired", false);
            return;
        }
        // The record combines the peer details gathered in this session with the name and key of
        // the activity's current verify job.
        PairRecord pairRecord = new PairRecord(pairId, peerName, peerPub, ownPub,
                current.name, (String) current.key, System.currentTimeMillis());
        pairRecord.type = (String) result.key;
        activity.network.settings.savePair(pairRecord);
        activity.handler.post(new ScheduledTask(activity, this, result, (byte) 2));
    }

    public final void poll() {
        final JoinTask runner = pollRunnable;
        if (cancelled) return;
        Map status;
        try {
            status = client.sendRequest("/api/talk/pair/status",
                    CryptoUtil.mapOf("session", sessionId, "pair_code", pairCode), true);
        } catch (NetworkException e) {
            // 4xx other than 429 is final: reason expired is passed on and anything else becomes
            // cancelled. For example, 404 with reason expired gives finish("expired"), while 503
            // or 429 polls again after 2000 ms.
            if (e.httpStatus >= 400 && e.httpStatus < 500 && e.httpStatus != 429) {
                finish("expired".equals(e.reason) ? "expired" : "cancelled");
                return;
            }
            schedulePoll(2000, runner);
            return;
        }
        // The request can take time and stop may have run meanwhile, so a stopped session does not
        // act on this reply.
        if (cancelled) return;

        String state = CryptoUtil.getString(status, "state");
        // The server already ended the pairing, so stop is used instead of finish (no cancel
        // request) and the state string itself is the reason.
        if ("cancelled".equals(state) || "expired".equals(state)) {
            stop();
            activity.postVerify(this, state, false);
            return;
        }
        Map peer = CryptoUtil.getMap(status, "peer");
        String name = CryptoUtil.getString(peer, "name");
        // Only a non-empty name replaces peerName, so a later reply without a name keeps the
        // earlier one.
        if (name != null && name.length() > 0) peerName = name;
        String pub = CryptoUtil.getString(peer, "pub");
        // A missing pub is accepted; a pub that is present must equal peerPub.
        if (pub != null && !pub.equals(peerPub)) {
            finish("sas_mismatch");
            return;
        }
        String pairId = CryptoUtil.getString(status, "pair_id");
        // Any role other than "b" ends the pairing.
        String servedRole = CryptoUtil.getString(status, "role");
        if (servedRole != null && !"b".equals(servedRole)) {
            finish("sas_mismatch");
            return;
        }
        String peerKind = CryptoUtil.getString(peer, "kind");
        // The first kind seen is remembered, and any later different kind aborts the session.
        if (peerKind != null && this.peerKind != null && !peerKind.equals(this.peerKind)) {
            finish("sas_mismatch");
            return;
        }
        if (peerKind != null && this.peerKind == null) this.peerKind = peerKind;

        if ("confirmed".equals(state) && pairId != null) {
            // A confirmation is accepted only when the local SAS exists and localReady is true;
            // otherwise the session aborts.
            if (commitment == null || commitment.sas == null || !localReady) {
                finish("sas_mismatch");
                return;
            }
            completePairing(pairId);
            return;
        }

        if (commitment.sas == null) { // SAS not yet computed — feed the state machine
            // receive returns an action code. 2 means our nonce must be sent, 4 that the SAS is
            // ready, and 5 an abort; any other code waits for the next poll.
            int action = commitment.receive(
                    CryptoUtil.getString(status, "peer_commit"),
                    CryptoUtil.getString(status, "peer_nonce"),
                    CryptoUtil.getString(status, "peer_reveal"));
            if (action == 2) { // our nonce has to be sent first
                try {
                    String nonce = commitment.ownNonce;
                    Map nonceParams = CryptoUtil.mapOf("session", sessionId, "pair_code", pairCode);
                    nonceParams.put("nonce", nonce);
                    client.sendRequest("/api/talk/pair/nonce", nonceParams, true);
                } catch (NetworkException e) {
                    // A 409 without already_set, a non-4xx status, or 429 retries after 1500 ms.
                    // For example, 409 with reason already_set or a plain 400 ends with
                    // sas_mismatch.
                    if ((e.httpStatus == 409 && !"already_set".equals(e.reason))
                            || e.httpStatus < 400 || e.httpStatus >= 500 || e.httpStatus == 429) {
                        schedulePoll(1500, runner);
                        return;
                    }
                    finish("sas_mismatch");
                    return;
                }
                // After the nonce is accepted, applyStep advances the state machine, and its code
                // goes through the same 5 and 4 checks as receive's.
                action = commitment.applyStep(action);
            }
            if (action == 5) { // Aborted
                finish("sas_mismatch");
                return;
            }
            if (action == 4) { // SAS ready to show
                if (!sasPosted) {
                    sasPosted = true;
                    final String sas = commitment.sas;
                    activity.handler.post(new TalkTask(activity, this, sas, peerName));
                }
            }
        }
        // With no final outcome, the next poll runs after 1000 ms.
        schedulePoll(1000, runner);
    }

    public final void stop() {
        // cancelled is set before the task is removed, so a poll already running returns at its
        // next cancelled check.
        cancelled = true;
        if (pollTask != null) {
            scheduler.cancel(pollTask);
            pollTask = null;
        }
    }
}
