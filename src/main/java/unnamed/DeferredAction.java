/*
 * Runs one queued action against the InviteSession reached through its InviteRunnable owner, choosing
 * the action by kind. Both branches schedule a InviteTask on the session's scheduler with no
 * delay. Kind 0 first requests the microphone permission, and every other kind skips that step.
 */
package unnamed;

public final class DeferredAction implements Runnable {
    public final byte kind;
    public final InviteRunnable owner;

    public DeferredAction(InviteRunnable owner, byte kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        InviteRunnable owner = this.owner;
        switch (kind) {
            case 0: {
                // The permission request comes before the task is scheduled.
                owner.activity.requestMicPermission();
                InviteSession session = owner.session;
                session.scheduler.schedule(0L, new InviteTask(session, (byte) 2));
                return;
            }
            default: {
                InviteSession session = owner.session;
                session.scheduler.schedule(0L, new InviteTask(session, (byte) 3));
                return;
            }
        }
    }
}
