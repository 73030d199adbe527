/*
 * A Runnable whose mode byte picks the target. Mode 0 fetches an update and posts a DispatchTask
 * with the result to the activity's handler. Mode 1 sets GroupSyncManager's fast-poll flag and
 * then either syncs at once or schedules the next poll. Any other mode passes the flag to the
 * engine's keep-alive setting through the ScreenStateReceiver's service. Mode 0 does not read the
 * flag.
 */
package unnamed;

import app.britetro.talk.TalkActivity;

public final class RunnableTask implements Runnable {
  public final byte mode;
  public final Object context;
  public final boolean flag;

  public RunnableTask(Object context, boolean flag, byte mode) {
    this.mode = mode;
    this.context = context;
    this.flag = flag;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        TalkActivity a = ((TalkActivity) context);
        // The fetch runs on whatever thread runs this task. Only the result is handed to the
        // activity's handler thread.
        UpdateInfo e = TalkNetwork.fetchUpdate(a);
        a.handler.post(new DispatchTask(this,
            e, (byte) 2));
        return;
      }
      case 1: {
        GroupSyncManager gm =
            (GroupSyncManager) context;
        boolean fast = flag;
        // fastPoll is written before the branch, so both an immediate sync and a scheduled poll
        // see the new value. A sync happens only when fast polling is on and the manager is
        // enabled.
        gm.fastPoll = fast;
        if (fast && gm.enabled)
          gm.syncGroups();
        else
          gm.scheduleNextPoll();
        return;
      }
      default: {
        TalkManager engine = ((ScreenStateReceiver) context).service.engine;
        if (engine != null)
          engine.setKeepAlive(flag);
        return;
      }
    }
  }
}
