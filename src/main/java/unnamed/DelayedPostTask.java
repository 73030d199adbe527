/*
 * Resumes a JoinSession from a TalkTask. Kind 0 first asks TalkActivity for microphone
 * permission and then queues JoinTask kind 2, while other kinds queue JoinTask kind 3. Both
 * post with zero delay on the session's scheduler.
 */
package unnamed;

import app.britetro.talk.TalkActivity;

public final class DelayedPostTask implements Runnable {
    public final byte kind;
    public final TalkTask task;

    public DelayedPostTask(TalkTask task, byte kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override public final void run() {
        switch (this.kind) {
            case 0: {
                TalkActivity talkActivity = (TalkActivity)this.task.context;
                talkActivity.requestMicPermission();
                JoinSession session = (JoinSession)this.task.arg1;
                session.scheduler.postDelayed(0L, new JoinTask(session, (byte)2));
                break;
            }
            default: {
                JoinSession session = (JoinSession)this.task.arg1;
                session.scheduler.postDelayed(0L, new JoinTask(session, (byte)3));
            }
        }
    }
}
