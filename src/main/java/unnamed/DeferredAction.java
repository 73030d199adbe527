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
        byte kind2 = this.kind;
        InviteRunnable owner = this.owner;
        switch (kind2) {
            case 0: {
                // The permission request comes before the task is scheduled.
                owner.activity.requestMicPermission();
                InviteSession talkSocket = owner.callbacks;
                talkSocket.scheduler.schedule(0L, new InviteTask(talkSocket, (byte) 2));
                return;
            }
            default: {
                InviteSession talkSocket = owner.callbacks;
                talkSocket.scheduler.schedule(0L, new InviteTask(talkSocket, (byte) 3));
                return;
            }
        }
    }
}
