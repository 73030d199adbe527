/*
 * Holds the state of one pairing attempt on the inviting side (the one that shows the code) and
 * ends it in one of two ways: abort reports a failure, and confirmPairing checks the peer id and
 * saves a PairRecord. Both paths go through cancelPending, which sets cancelled for good. After
 * that, schedule and abort do nothing, so a late timeout cannot report the session again.
 */
package unnamed;

import app.britetro.talk.TalkActivity;

import java.util.ArrayList;

public final class InviteSession {

    public final TalkApiClient client;
    public final TaskQueue scheduler;
    public final TalkActivity activity;
    public final String ownName;
    public final String ownPub;
    public final String nonce;

    public String peerKind;
    public String peerPub;
    public String pairCode;
    public String peerName = "";
    public boolean confirmed;
    public boolean registerFirst;
    public boolean sasPosted;
    public boolean joinShown;
    public PairingState commitment;
    public long expiresAt;
    public String peerType = "car";
    public Runnable pollTask;
    public boolean cancelled;
    public final InviteTask pollRunnable = new InviteTask(this, (byte) 1);

    public InviteSession(TalkApiClient client, TaskQueue scheduler, TalkActivity activity,
                   String ownName, String ownPub, String nonce) {
        this.client = client;
        this.scheduler = scheduler;
        this.activity = activity;
        this.ownName = ownName;
        this.ownPub = ownPub;
        this.nonce = nonce;
    }

    /** Replaces any pending poll with the given task. */
    public void schedule(long delay, Runnable task) {
        // Keeping the task in pollTask lets cancelPending withdraw it later.
        if (cancelled) return;
        if (pollTask != null) scheduler.cancel(pollTask);
        scheduler.schedule(delay, task);
        pollTask = task;
    }

    public void abort(String reason) {
        if (cancelled) return;
        cancelPending();
        if (pairCode != null) {
            // Remote cancellation is best effort; a NetworkException is dropped so that the local
            // failure report still runs.
            try { client.cancelPairing(null, pairCode); } catch (NetworkException ignored) {}
        }
        activity.onPairingFailed(this, reason);
    }

    public void confirmPairing(String pairId) {
        // Cancelling first means every exit below, whether it succeeds or fails, leaves the
        // session cancelled.
        cancelPending();
        if (!TalkUtils.isValidId22(pairId)) {
            activity.onPairingFailed(this, "generic");
            return;
        }
        PairingIdentity pairing = new PairingIdentity(pairId, peerName, peerPub, ownPub, false);
        pairing.key = peerType;
        PairingIdentity pair = activity.inviteIdentity;
        // The id of the activity's inviteIdentity must equal ownPub; a missing or different identity
        // fails as generic.
        if (pair == null || !pair.id.equals(ownPub)) {
            activity.onPairingFailed(this, "generic");
            return;
        }
        // An id already in the pair store fails as already_paired before anything is saved.
        if (activity.network.settings.findPair(pairId) != null) {
            activity.onPairingFailed(this, "already_paired");
            return;
        }
        PairRecord p = new PairRecord(pairId, peerName, peerPub, ownPub, pair.name, (String) pair.key,
                System.currentTimeMillis());
        // type ends up as peerType, copied through pairing.key.
        p.type = (String) pairing.key;
        activity.network.settings.savePair(p);
        // drop pending entries for this peer
        ArrayList<PendingPair> q = activity.network.settings.getPending();
        // Walking backwards keeps the indices of unvisited entries stable while entries are
        // removed.
        for (int i = q.size() - 1; i >= 0; i--) {
            if (q.get(i).peerPub.equals(pairing.name)) {
                q.remove(i);
            }
        }
        activity.network.settings.setPending(q);
        // The follow-up runs later through the activity's handler, as a ScheduledTask with mode 4.
        activity.handler.post(
                new ScheduledTask(activity, this, pairing, (byte) 4));
    }

    public void cancelPending() {
        cancelled = true;
        if (pollTask != null) {
            scheduler.cancel(pollTask);
            pollTask = null;
        }
    }
}
