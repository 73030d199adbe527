/*
 * Runs one step of a JoinSession flow, chosen by kind: 0 joins, 1 repeats a scheduled poll, 2
 * confirms, 3 rejects, 4 cancels and reports, and any other value cancels quietly. All branches
 * read and write the session's shared fields (cancelled, sessionId, commitment, pollTask) and
 * report through postVerify or tasks posted to the activity's handler. Confirm depends on the
 * commitment that join creates. Reject and cancel send sessionId, which join sets. cancelled is
 * rechecked after server calls so that a cancel during a request discards its result.
 */
package unnamed;

import app.britetro.talk.TalkActivity;

import java.util.Map;

/** Pairing server calls for {@link JoinSession}, selected by kind. */
public final class JoinTask implements Runnable {
    public final byte kind;
    public final JoinSession pairing;
    public JoinTask(JoinSession pairing, byte kind) { this.kind = kind; this.pairing = pairing; }
    @Override
    public void run() {
        switch (kind) {
            case 0:
            // Join the pairing on the server, check the peer's details, then
            // show the verify view and start polling.
                {
                String code = pairing.pairCode;
                final TalkActivity host = pairing.activity;
                // Cleared before any early return so a later poll can schedule a new task.
                pairing.pollTask = null;
                if (pairing.cancelled) return;
                Map<String, Object> resp;
                try {
                    resp = pairing.client.joinPairing(code, pairing.ownName, pairing.ownPub, pairing.token, pairing.multi);
                } catch (NetworkException e) {
                    // Only a 400 bad_token failure on a join that sent a token is retried, once,
                    // with the token left out. Every other failure, including a failed retry, stops
                    // the session and reports the error reason.
                    if (pairing.token == null || e.httpStatus != 400 || !"bad_token".equals(e.reason)) {
                        pairing.stop();
                        final String r = TalkApiClient.errorReason(e);
                        host.postVerify(pairing, r, true);
                        return;
                    }
                    try {
                        resp = pairing.client.joinPairing(code, pairing.ownName, pairing.ownPub, null, pairing.multi);
                    } catch (NetworkException e2) {
                        pairing.stop();
                        final String r = TalkApiClient.errorReason(e2);
                        host.postVerify(pairing, r, true);
                        return;
                    }
                }
                // The server reports an existing pairing that this side is not working on.
                if (!CryptoUtil.getBoolean(resp, "ok") && "already_paired".equals(CryptoUtil.getString(resp, "error")) && !pairing.multi && !pairing.cancelled) {
                    pairing.stop();
                    host.postVerify(pairing, "already_paired_lost", true);
                    return;
                }
                if (pairing.cancelled) return;
                if (!CryptoUtil.getBoolean(resp, "ok")) {
                    pairing.stop();
                    String error = CryptoUtil.getString(resp, "error");
                    host.postVerify(pairing, error != null ? error : "generic", true);
                    return;
                }
                Map<String, Object> peer = CryptoUtil.getMap(resp, "peer");
                pairing.sessionId = CryptoUtil.getString(resp, "session");
                pairing.peerPub = CryptoUtil.getString(peer, "pub");
                // sessionId and peerPub are assigned before this check, so on failure they may
                // stay set while stop ends the session.
                if (peer == null || pairing.peerPub == null || pairing.sessionId == null) {
                    pairing.stop(); host.postVerify(pairing, "generic", true); return;
                }
                // Optional display name of the peer.
                String claimed = CryptoUtil.getString(peer, "name");
                if (claimed != null) pairing.peerName = claimed;
                pairing.peerKind = CryptoUtil.getString(peer, "kind");
                // A "phone" kind wins; otherwise "tv" type, and anything else counts as a car.
                String ptype = CryptoUtil.getString(peer, "type");
                // For example, kind "phone" with type "tv" yields "phone"; a missing kind with a
                // missing type yields "car".
                pairing.peerType = "phone".equals(pairing.peerKind) ? "phone" : "tv".equals(ptype) ? "tv" : "car";
                String prole = CryptoUtil.getString(resp, "role");
                // A missing role is accepted; any value other than "b" ends the flow through
                // finish with sas_mismatch instead of postVerify.
                if (prole != null && !"b".equals(prole)) {
                    pairing.finish("sas_mismatch");
                    return;
                }
                pairing.allowRepair = CryptoUtil.getBoolean(resp, "repair");
                // The commitment combines both public keys and the nonce; case 2 waits for its
                // sas before confirming.
                pairing.commitment = new PairingState(false, pairing.ownPub, pairing.peerPub, pairing.nonce);
                host.handler.post(new VerifyViewUpdater(host, pairing, (byte) 0));
                // Polling starts only after the verify view update has been posted.
                pairing.poll();
                return;
            }
            case 1:
            // Scheduled poll: clear the pending task and poll again.
            { pairing.pollTask = null; pairing.poll(); return; }
            case 2:
            // Confirm the pairing, but only once the SAS is available.
            {
                final TalkActivity host = pairing.activity;
                // Returns silently until the SAS exists; localReady is set only after these checks
                // pass.
                if (pairing.cancelled || pairing.commitment == null || pairing.commitment.sas == null) return;
                pairing.localReady = true;
                Map<String, Object> resp;
                try {
                    resp = pairing.client.confirmPairing(pairing.sessionId, pairing.pairCode, true);
                } catch (NetworkException e) {
                    final String r = TalkApiClient.errorReason(e);
                    // Unlike join failures, a confirm network error does not stop the session; it
                    // is handed to ScheduledTask with kind 1.
                    host.handler.post(new ScheduledTask(host, pairing, r, (byte) 1));
                    return;
                }
                if (pairing.cancelled) return;
                String state = CryptoUtil.getString(resp, "state");
                String pairId = CryptoUtil.getString(resp, "pair_id");
                // "confirmed" without a pair_id, or any other state, falls through to the kind-1
                // view update.
                if ("confirmed".equals(state) && pairId != null) pairing.completePairing(pairId);
                else if ("cancelled".equals(state) || "expired".equals(state)) {
                    pairing.stop(); host.postVerify(pairing, state, false);
                } else host.handler.post(new VerifyViewUpdater(host, pairing, (byte) 1));
                return;
            }
            case 3:
            // Reject the pairing on the server, then report it.
            {
                if (pairing.cancelled) return;
                final TalkActivity host = pairing.activity;
                pairing.stop();
                // stop runs before the server call, so the session ends locally even when the
                // reject request fails; that failure is ignored.
                try { pairing.client.confirmPairing(pairing.sessionId, pairing.pairCode, false); } catch (NetworkException ignored) { /* best-effort */ }
                host.postVerify(pairing, null, false);
                return;
            }
            case 4:
            // Cancel: best-effort server cancel, then report the outcome.
            if (pairing.cancelled) return;
            pairing.stop();
            // With no sessionId there is no server session to cancel, so only the local stop
            // happens.
            if (pairing.sessionId != null) {
                try { pairing.client.cancelPairing(pairing.sessionId, pairing.pairCode); } catch (NetworkException ignore) { /* best-effort */ }
            }
            pairing.activity.postVerify(pairing, null, true);
            return;
            // Same as case 4 but without postVerify, so no outcome is shown.
            default:
            // Quiet stop: best-effort server cancel without reporting an outcome.
            if (pairing.cancelled) return;
            pairing.stop();
            if (pairing.sessionId != null) {
                try { pairing.client.cancelPairing(pairing.sessionId, pairing.pairCode); } catch (NetworkException ignore) { /* best-effort */ }
            }
            return;
        }
    }
}
