/*
 * Holds the state of one pairing attempt and ends it in one of two ways: abort reports a failure,
 * and confirmPairing checks the peer id and saves a PairRecord. Both paths go through
 * cancelPending, which sets cancelled for good. After that, schedule and abort do nothing, so a
 * late timeout cannot report the session again.
 */
package unnamed;

import app.britetro.talk.TalkActivity;

import java.util.ArrayList;

public final class InviteSession {

    public final TalkApiClient store;
    public final TaskQueue scheduler;
    public final TalkActivity activity;
    public final String peerName;
    public final String deviceAddress;
    public final String fingerprint;

    public String token;
    public String localKey;
    public String remoteId;
    public String passkey = "";
    public boolean confirmed;
    public boolean active;
    public boolean verified;
    public boolean accepted;
    public PairingState transport;
    public long startedAt;
    public String vehicle = "car";
    public Runnable timeoutTask;
    public boolean cancelled;
    public final InviteTask retryTask = new InviteTask(this, (byte) 1);

    public InviteSession(TalkApiClient store, TaskQueue scheduler, TalkActivity activity,
                   String peerName, String deviceAddress, String fingerprint) {
        this.store = store;
        this.scheduler = scheduler;
        this.activity = activity;
        this.peerName = peerName;
        this.deviceAddress = deviceAddress;
        this.fingerprint = fingerprint;
    }

    /** Replaces any pending timeout with the given task. */
    public void schedule(long delay, Runnable task) {
        // Keeping the task in timeoutTask lets cancelPending withdraw it later.
        if (cancelled) return;
        if (timeoutTask != null) scheduler.cancel(timeoutTask);
        scheduler.schedule(delay, task);
        timeoutTask = task;
    }

    public void abort(String reason) {
        if (cancelled) return;
        cancelPending();
        if (remoteId != null) {
            // Remote cancellation is best effort; a NetworkException is dropped so that the local
            // failure report still runs.
            try { store.cancelPairing(null, remoteId); } catch (NetworkException ignored) {}
        }
        activity.onPairingFailed(this, reason);
    }

    public void confirmPairing(String passkeyFromLabel) {
        // Cancelling first means every exit below, whether it succeeds or fails, leaves the
        // session cancelled.
        cancelPending();
        if (!TalkUtils.isValidId22(passkeyFromLabel)) {
            activity.onPairingFailed(this, "generic");
            return;
        }
        PairingIdentity pairing = new PairingIdentity(passkeyFromLabel, passkey, localKey, deviceAddress, false);
        pairing.key = vehicle;
        PairingIdentity pair = activity.inviteIdentity;
        // The id of the activity's inviteIdentity must equal deviceAddress; a missing or different job
        // fails as generic.
        if (pair == null || !pair.id.equals(deviceAddress)) {
            activity.onPairingFailed(this, "generic");
            return;
        }
        // An id already in the pair store fails as already_paired before anything is saved.
        if (activity.settings.settings.findPair(passkeyFromLabel) != null) {
            activity.onPairingFailed(this, "already_paired");
            return;
        }
        PairRecord p = new PairRecord(passkeyFromLabel, passkey, localKey, deviceAddress, pair.name, (String) pair.key,
                System.currentTimeMillis());
        // type ends up as vehicle, copied through pairing.key.
        p.type = (String) pairing.key;
        activity.settings.settings.savePair(p);
        // drop pending entries for this peer
        ArrayList<StatusEntry> q = activity.settings.settings.getPending();
        // Walking backwards keeps the indices of unvisited entries stable while entries are
        // removed.
        for (int i = q.size() - 1; i >= 0; i--) {
            if (q.get(i).kind.equals(pairing.name)) {
                q.remove(i);
            }
        }
        activity.settings.settings.setPending(q);
        // The follow-up runs later through the activity's handler, as a ScheduledTask with mode 4.
        activity.handler.post(
                new ScheduledTask(activity, this, pairing, (byte) 4));
    }

    public void cancelPending() {
        cancelled = true;
        if (timeoutTask != null) {
            scheduler.cancel(timeoutTask);
            timeoutTask = null;
        }
    }
}
