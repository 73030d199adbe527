/*
 * Runs one step of a pairing exchange against the talk server, chosen by the byte it was built
 * with, and reports results through the session's activity. Start and poll steps share mutable
 * state on the InviteSession: pairCode, the pinned peer key and kind, the PairingState, and flags
 * such as confirmed and sasPosted. The start step schedules session.pollRunnable, which repeats the
 * poll step every 1000 until the pairing confirms, fails or expires. The confirm step needs a SAS
 * already derived by polling, and every step returns early once session.cancelled is set.
 */
package unnamed;

import app.britetro.talk.TalkActivity;

import java.util.ArrayList;
import java.util.Map;

/* kind via a byte: 0=start pairing, 1=poll status, 2=confirm, 3=reject, 4=cancel, other=cancel without notifying */
public final class InviteTask implements Runnable {
    /**
     * Selects the switch branch in run; any value other than 0 to 4 falls to the default branch.
     */
    public final byte kind;
    /**
     * Shared with other tasks for the same pairing; all reads and writes go through this object.
     */
    public final InviteSession session;

    /**
     * Field order does not matter; both are final and set once.
     */
    public InviteTask(InviteSession session, byte kind) { this.kind = kind; this.session = session; }

    /**
     * Each branch rechecks session.cancelled after network calls, because a cancel can land while
     * a request is blocking.
     */
    @Override public final void run() {
        final InviteSession session = this.session;
        switch (kind) {
            case 0: {
                final String ownPub = session.ownPub;
                final TalkActivity activity = session.activity;
                final String name = session.ownName;
                final TalkApiClient client = session.client;
                session.pollTask = null;
            if (session.cancelled) return;
            Map<String, Object> resp;
            try {
                // A registerFirst session registers before starting; any other only registers if
                // the server rejects it as unknown.
                if (session.registerFirst) { client.register(name); }
                try {
                    resp = client.sendRequest("/api/talk/pair/start", CryptoUtil.mapOf("pub", ownPub, "name", name), true);
                } catch (NetworkException e) {
                    // Retries exactly once after registering, and only for 409 not_registered or
                    // 401 unknown_phone; a second failure reaches the outer catch.
                    if (!session.registerFirst && ((e.httpStatus == 409 && "not_registered".equals(e.reason))
                            || (e.httpStatus == 401 && "unknown_phone".equals(e.reason)))) {
                        client.register(name);
                        resp = client.sendRequest("/api/talk/pair/start", CryptoUtil.mapOf("pub", ownPub, "name", name), true);
                    } else throw e;
                }
            } catch (NetworkException e) {
                session.cancelPending();
                // A 400 bad_kind maps to "unavailable"; every other error reason comes from
                // TalkApiClient.errorReason.
                String r = e.httpStatus == 400 && "bad_kind".equals(e.reason) ? "unavailable" : TalkApiClient.errorReason(e);
                activity.onPairingFailed(session, r);
                return;
            }
            if (session.cancelled) return;
            final String pairCode = CryptoUtil.getString(resp, "pair_code");
            final String parsed = pairCode != null ? TalkUtils.extractSixDigitCode(pairCode) : null;
            // The pair code is accepted only when the extractor returns the whole string
            // unchanged, so a code with any extra characters fails as "generic".
            if (!CryptoUtil.getBoolean(resp, "ok") || parsed == null || !pairCode.equals(parsed)) {
                session.cancelPending();
                activity.onPairingFailed(session, "generic");
                return;
            }
            session.pairCode = pairCode;
            // A missing expires_at leaves expiresAt at 0, which disables the expiry check in the
            // poll step.
            session.expiresAt = CryptoUtil.getLong(resp, "expires_at", 0L);
            String inviteUrl = CryptoUtil.getString(resp, "invite_url");
            // host of the server-supplied invite link, set only when the whole link is well-formed
            String inviteHost = null;
            if (inviteUrl != null && TalkUtils.extractSixDigitCode(pairCode) != null && pairCode.equals(TalkUtils.extractSixDigitCode(pairCode))
                    && inviteUrl.length() <= 106 && inviteUrl.startsWith("https://")) {
                int slash = inviteUrl.indexOf('/', 8);
                if (slash > 8) {
                    String host = inviteUrl.substring(8, slash);
                    int colon = host.indexOf(':');
                    if (colon >= 0) {
                        String ph = host.substring(0, colon);
                        String pp = host.substring(colon + 1);
                        // Port must be 1 to 5 digits with no leading zero and at most 65535;
                        // "8080" passes and leaves host "a.b", while "0443" or "70000" sets host
                        // to null.
                        boolean portOk = pp.length() >= 1 && pp.length() <= 5 && pp.charAt(0) != '0';
                        for (int i = 0; portOk && i < pp.length(); i++) portOk = pp.charAt(i) >= '0' && pp.charAt(i) <= '9';
                        if (portOk && Integer.parseInt(pp) > 65535) portOk = false;
                        host = portOk ? ph : null;
                    }
                    boolean dnsOk = host != null && host.length() >= 1 && host.length() <= 253;
                    int dotSep = 0;
                    char last = '.';
                    // dotSep counts characters in the current label: only lowercase letters,
                    // digits and inner hyphens pass, a label may not start or end with a hyphen,
                    // exceed 63 characters or be empty.
                    for (int i = 0; dnsOk && i < host.length(); i++) {
                        char dc = host.charAt(i);
                        boolean valid = (dc >= 'a' && dc <= 'z') || (dc >= '0' && dc <= '9');
                        if (dc == '.') {
                            if (dotSep == 0 || last == '-') { dnsOk = false; break; }
                            dotSep = 0;
                        } else if (!valid && dc != '-' || dc == '-' && dotSep == 0 || ++dotSep > 63) { dnsOk = false; break; }
                        last = dc;
                    }
                    // Requiring dotSep > 0 rejects a trailing dot, and last != '-' rejects a final
                    // label ending in a hyphen.
                    if (dnsOk && dotSep > 0 && last != '-') {
                        String path = inviteUrl.substring(slash);
                        String prefix = "/talk#c=" + pairCode;
                        boolean pathOk = false;
                        if (path.startsWith(prefix)) {
                            String tokenPart = path.substring(prefix.length());
                            if (tokenPart.startsWith("&t=")) {
                                String tok = tokenPart.substring(3);
                                // After "/talk#c=" plus the exact pair code comes "&t=" and a
                                // 24-character token of letters, digits, '-' or '_'; nothing may
                                // follow it.
                                pathOk = tok.length() == 24;
                                for (int i = 0; pathOk && i < tok.length(); i++) {
                                    char tc = tok.charAt(i);
                                    pathOk = tc >= 'A' && tc <= 'Z' || tc >= 'a' && tc <= 'z' || tc >= '0' && tc <= '9' || tc == '-' || tc == '_';
                                }
                            }
                        }
                        if (pathOk) inviteHost = host;
                    }
                }
            }
            String shareText = "https://relay.example/talk#c=" + pairCode;
            // The server's link replaces the fixed default only when it passed every check above
            // and its host equals the default host.
            if (inviteHost != null && "relay.example".equals(inviteHost)) shareText = inviteUrl;
            final String finalInviteUrl = shareText;
            final String finalPairCode = session.pairCode;
            activity.network.settings.setUiFlag("registered", true);
            // UI work is posted to the activity's handler; this runnable may run off that thread.
            activity.handler.post(new InviteRunnable(activity, session, finalInviteUrl, finalPairCode, (byte) 0));
            // Starts the polling loop handled by the case 1 branch.
            session.schedule(1000L, session.pollRunnable);
                break;
            }

            case 1: {
                session.pollTask = null;
                InviteTask runner = session.pollRunnable;
                final TalkActivity activity = session.activity;
                final TalkApiClient client = session.client;
            if (session.cancelled) return;
            String failReason = null;
            Map<String, Object> status;
            try {
                status = client.sendRequest("/api/talk/pair/status", CryptoUtil.mapOf("session", null, "pair_code", session.pairCode), true);
            } catch (NetworkException e) {
                // Any 4xx other than 429 ends the pairing; 429, 5xx and other failures retry in
                // 2000.
                if (e.httpStatus >= 400 && e.httpStatus < 500 && e.httpStatus != 429) { session.abort("expired".equals(e.reason) ? "expired" : "cancelled"); return; }
                session.schedule(2000L, runner); return;
            }
            if (session.cancelled) return;
            String st = CryptoUtil.getString(status, "state");
            String statusRole = CryptoUtil.getString(status, "role");
            // A role other than "a" is treated like a SAS mismatch.
            if (statusRole != null && !"a".equals(statusRole)) { session.abort("sas_mismatch"); return; }
            if ("cancelled".equals(st)) failReason = "cancelled"; else if ("expired".equals(st)) failReason = "expired";
            if (failReason != null) { session.cancelPending(); activity.onPairingFailed(session, failReason); return; }
            Map<String, Object> p = CryptoUtil.getMap(status, "peer");
            String peerPub = CryptoUtil.getString(p, "pub");
            if (peerPub != null) {
                // The first peer key seen is pinned along with its kind, and the PairingState is
                // built from it; later polls must report the same key and kind or the pairing
                // aborts.
                if (session.peerPub == null) {
                    session.peerPub = peerPub;
                    session.peerKind = CryptoUtil.getString(p, "kind");
                    if (session.peerKind == null || !session.peerKind.equals("phone") && !session.peerKind.equals("box")) { session.abort("sas_mismatch"); return; }
                    session.commitment = new PairingState(true, session.ownPub, session.peerPub, session.nonce);
                } else if (!peerPub.equals(session.peerPub)) { session.abort("sas_mismatch"); return; }
                String kind = CryptoUtil.getString(p, "kind");
                if (kind != null && !kind.equals(session.peerKind)) { session.abort("sas_mismatch"); return; }
                String name = CryptoUtil.getString(p, "name");
                if (name != null && name.length() > 0) session.peerName = name;
                boolean isPhone = "phone".equals(session.peerKind);
                String type = CryptoUtil.getString(p, "type");
                // phone kind gives "phone"; otherwise a type of "tv" gives "tv" and anything else,
                // null included, gives "car".
                session.peerType = isPhone ? "phone" : !"tv".equals(type) ? "car" : "tv";
                // The joinShown flag makes the StatusTask post happen once per session.
                if (!session.joinShown) { session.joinShown = true; activity.handler.post(new StatusTask(activity, session, session.peerName, (byte) 0)); }
            }
            String pairId = CryptoUtil.getString(status, "pair_id");
            if ("confirmed".equals(st) && pairId != null) {
                // A server-side confirmation is accepted only after a SAS exists and the user
                // confirmed locally through the case 2 branch.
                if (session.commitment == null || session.commitment.sas == null || !session.confirmed) { session.abort("sas_mismatch"); return; }
                session.confirmPairing(pairId);
                return;
            }
            if ("joined".equals(st) && session.commitment != null && session.commitment.sas == null) {
                // The returned step drives the exchange: 1 sends the commitment, 3 sends the nonce
                // reveal, 4 means the SAS is ready, 5 aborts.
                int act = session.commitment.receive(null, CryptoUtil.getString(status, "peer_nonce"), null);
                try {
                    if (act == 1) {
                        PairingState commitment = session.commitment;
                        client.sendRequest("/api/talk/pair/commit", CryptoUtil.mapOf("pair_code", session.pairCode, "commit",
                                commitment.initiator ? CryptoUtil.commitHash(commitment.first, commitment.second, commitment.ownNonce) : null), true);
                        act = session.commitment.applyStep(act);
                    }
                    if (act == 3) {
                        client.sendRequest("/api/talk/pair/reveal", CryptoUtil.mapOf("pair_code", session.pairCode, "nonce", session.commitment.ownNonce), true);
                        act = session.commitment.applyStep(act);
                    }
                } catch (NetworkException e) {
                    // Status 0, 5xx, 429 and 409 out_of_order retry the poll in 2000; other errors
                    // abort.
                    if (e.httpStatus != 0 && e.httpStatus < 500 && e.httpStatus != 429 && !(e.httpStatus == 409 && "out_of_order".equals(e.reason))) {
                        session.abort("sas_mismatch");
                        return;
                    }
                    session.schedule(2000L, runner);
                    return;
                }
                if (act == 5) { session.abort("sas_mismatch"); return; }
                // The sasPosted flag posts the SAS display once, even if later polls also return
                // step 4.
                if (act == 4 && !session.sasPosted) {
                    session.sasPosted = true;
                    activity.handler.post(new InviteRunnable(activity, session, session.commitment.sas, session.peerName, (byte) 1));
                }
            }
            // While the state is "joined" the session never expires here; otherwise it aborts once
            // client.now() passes expiresAt by more than 30000.
            if (session.expiresAt > 0L && client.now() > session.expiresAt + 30000L && !"joined".equals(st)) session.abort("expired");
            else session.schedule(1000L, runner);
                break;
            }

            case 2: {
                // Requires a SAS from polling; without one the step does nothing.
                if (session.cancelled || session.commitment == null || session.commitment.sas == null) return;
                // Set before the request, so a concurrent poll that sees "confirmed" can accept
                // it.
                session.confirmed = true;
                final TalkActivity activity = session.activity;
                final PairingIdentity sj = activity.inviteIdentity;
                // A pending pair entry is stored only when the activity's inviteIdentity belongs to this own
                // key and a peer key was pinned.
                if (sj != null && sj.id.equals(session.ownPub) && session.peerPub != null) {
                    ArrayList<PendingPair> pending = activity.network.settings.getPending();
                    PendingPair entry = new PendingPair(session.peerPub, sj.id, sj.name, (String) sj.key, session.peerName, System.currentTimeMillis());
                    entry.peerKind = "phone".equals(session.peerKind) ? "phone" : "box";
                    pending.add(entry);
                    activity.network.settings.setPending(pending);
                }
            Map<String, Object> r;
            try {
                r = session.client.confirmPairing(null, session.pairCode, true);
            } catch (NetworkException e) {
                // These three 409 reasons end the pairing; any other failure is shown through
                // StatusTask mode 2 and the session stays open.
                if (e.httpStatus == 409 && ("already_paired".equals(e.reason) || "too_many_pairs".equals(e.reason) || "pair_gone".equals(e.reason))) {
                    session.cancelPending();
                    session.activity.onPairingFailed(session, e.reason);
                    return;
                }
                final String reason = TalkApiClient.errorReason(e);
                session.activity.handler.post(new StatusTask(session.activity, session, reason, (byte) 2));
                return;
            }
            if (session.cancelled) return;
            String st = CryptoUtil.getString(r, "state");
            String pid = CryptoUtil.getString(r, "pair_id");
            if ("confirmed".equals(st) && pid != null) { session.confirmPairing(pid); return; }
            String r2 = "cancelled".equals(st) ? "cancelled" : "expired".equals(st) ? "expired" : null;
            if (r2 != null) { session.cancelPending(); session.activity.onPairingFailed(session, r2); return; }
            // Neither confirmed nor ended yet, so DispatchTask mode 4 handles the waiting state.
            session.activity.handler.post(new DispatchTask(session.activity, session, (byte) 4));
            break;
            }

            case 3:
                if (session.cancelled) return;
                session.cancelPending();
                // Rejection is sent as confirmPairing with false; a failed send is ignored and the
                // local failure is still reported.
                try { session.client.confirmPairing(null, session.pairCode, false); } catch (NetworkException ignored) {}
                session.activity.onPairingFailed(session, null);
                break;

            case 4:
                if (session.cancelled) return;
                session.cancelPending();
                // Without a pairCode the server never issued a code, so only the local cancel and
                // report happen.
                if (session.pairCode != null) try { session.client.cancelPairing(null, session.pairCode); } catch (NetworkException ignored) {}
                session.activity.onPairingFailed(session, null);
                break;

            default:
                if (session.cancelled) return;
                session.cancelPending();
                // Unlike the case 4 branch, this path never calls onPairingFailed.
                if (session.pairCode == null) return;
                try { session.client.cancelPairing(null, session.pairCode); } catch (NetworkException ignored) {}
                break;
        }
    }
}
