/*
 * Runnable that checks TalkService.instance and, once its peer manager exists, hands it to
 * onReady. Until deadline, which is compared with System.currentTimeMillis, it retries every 150
 * ms on the owner's handler. After the deadline it shows the unavailable error toast.
 */
package unnamed;

import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkService;

/**
 * Polls until the service's peer manager exists, then runs the action; past
 * the deadline it shows an "unavailable" message instead.
 */
public final class ServiceWaiter implements Runnable {
    public final TalkActivity owner;
    public final Action onReady;
    public final long deadline;

    public ServiceWaiter(TalkActivity owner, Action onReady, long deadline) {
        this.owner = owner;
        this.onReady = onReady;
        this.deadline = deadline;
    }

    @Override
    public void run() {
        TalkService service = TalkService.instance;
        GroupSyncManager peers = service == null ? null : service.groupSync;
        if (peers != null) {
            onReady.apply(peers);
        } else if (System.currentTimeMillis() < deadline) {
            // Reposts this same instance, so the loop ends only through the ready or timeout
            // branch.
            owner.handler.postDelayed(this, 150);
        } else {
            owner.toast(owner.errorText("unavailable"));
        }
    }
}
