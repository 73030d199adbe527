/*
 * The two buttons of the incoming screen. Mode 0 ("again") replays the latest talk received from
 * the caller: the stored audio is read on the TalkNetwork queue and handed to the engine, and the
 * end time is cleared so the screen stays open during the replay. Mode 1 ("close") finishes the
 * screen.
 */
package unnamed;

import android.view.View;

import java.util.List;

import app.britetro.talk.TalkIncomingActivity;

public final class IncomingClickListener implements View.OnClickListener {
    public final TalkIncomingActivity activity;
    public final byte mode;

    public IncomingClickListener(TalkIncomingActivity activity, byte mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        TalkIncomingActivity a = activity;
        switch (mode) {
            case 0: {
                TalkManager engine = app.britetro.talk.TalkActivity.activeSession();
                if (engine == null || a.callId == null) return;
                TalkNetwork net = TalkNetwork.getInstance(a);
                List<Snapshot> history = net.settings.getHistory(a.callId);
                Snapshot last = null;
                // The history is kept newest first.
                for (int i = 0; i < history.size() && last == null; i++) {
                    Snapshot s = history.get(i);
                    if (!s.outgoing) last = s;
                }
                if (last == null) return;
                a.endedMs = 0;
                net.queue.post(new TalkTask(a, net, last, engine));
                return;
            }
            default:
                a.finish();
        }
    }
}
