/*
 * A posted follow-up whose mode picks the job; payload is the object that posted it. Mode 0 sends the
 * unpair request for the pair confirmed in a DiagDialogListener, removes the pair from the store
 * when the server agreed, and hands the outcome to DispatchTask kind 1. Modes 1, 2 and 4 report a
 * failed update, pairing start or invite start on the screen, and mode 3 cancels the verify flow.
 * Mode 5 is the long press of a PttKeyHandler, which starts a talk; mode 6 loads newly adopted pairs
 * into the engine; mode 8 finishes the keepalive broadcast; any other mode is the follow-up of a
 * network that came back, which checks for an update soon.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.widget.Button;
import android.widget.TextView;

import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkService;

public final class ActionRunnable implements Runnable {
    public final byte mode;
    public final Object payload;

    public ActionRunnable(Object payload, byte mode) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                DiagDialogListener d = (DiagDialogListener) payload;
                TalkActivity activity = (TalkActivity) d.owner;
                String error = null;
                try {
                    activity.network.initSigningKey().sendRequest("/api/talk/unpair", CryptoUtil.mapOf("pair_id", d.text), true);
                    // Removed from the store too, or the pair comes back on the next start.
                    activity.network.settings.removePair(d.text);
                } catch (NetworkException e) {
                    error = TalkApiClient.errorReason(e);
                } catch (Exception e) {
                    error = "generic";
                }
                activity.handler.post(new DispatchTask(this, error, (byte) 1));
                return;
            }
            case 1: {
                TalkActivity activity = (TalkActivity) ((DispatchTask) payload).second;
                String error = TalkNetwork.lastError;
                activity.toast(activity.errorText(error == null ? "generic" : error));
                return;
            }
            case 2: {
                ReportTask task = (ReportTask) payload;
                TalkActivity activity = (TalkActivity) task.context;
                ((Button) task.state).setEnabled(true);
                ((TextView) task.other).setText(activity.errorText("generic"));
                return;
            }
            case 3: {
                JoinSession session = ((VerifyViewUpdater) payload).session;
                session.scheduler.postDelayed(0L, new JoinTask(session, (byte) 4));
                return;
            }
            case 4: {
                TalkActivity activity = ((TalkMenuTask) payload).activity;
                activity.toast(activity.errorText("generic"));
                return;
            }
            case 5: {
                // The key was held past the tap time: talk until it is released. When no talk
                // can start, the press is handed back to the system.
                PttKeyHandler keys = (PttKeyHandler) payload;
                if (TalkService.triggerTalk(keys.tag, true)) {
                    keys.longPressFired = true;
                    TalkUtils.talkCount++;
                } else {
                    keys.consumed = true;
                }
                return;
            }
            case 6:
                ((ServiceJob) payload).service.loadPairKeys(true);
                return;
            case 8:
                ((BroadcastReceiver.PendingResult) payload).finish();
                return;
            default:
                ((NetworkAvailabilityCallback) payload).service.checkAutoUpdate(true);
                return;
        }
    }
}
