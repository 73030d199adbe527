/*
 * The talk engine's host inside TalkService (also the group sync manager's way back to the
 * service): runs the engine's timers on the engine queue, starts microphone capture for a talk,
 * adds the groups that the group sync opens to the engine, and turns the engine's command codes
 * into service and UI effects.
 */
package unnamed;

import android.content.Context;
import android.os.Vibrator;

import app.britetro.talk.TalkService;

import java.util.List;

public final class TalkController {
    public final TalkService service;

    public TalkController(TalkService service) {
        this.service = service;
    }

    public final void postDelayed(long ms, Runnable r) {
        service.engineQueue.postDelayed(ms, r);
    }

    public final void cancel(Runnable r) {
        service.engineQueue.cancel(r);
    }

    /**
     * Starts a recorder thread that feeds the talk's capture callback; it ends with the callback's
     * onEnd in every case. False when the thread cannot start.
     */
    public final boolean startCapture(PairStore callback) {
        MicRecorder recorder = new MicRecorder(service, callback);
        service.recorder = recorder;
        try {
            recorder.start();
        } catch (Throwable e) {
            service.recorder = null;
            return false;
        }
        return true;
    }

    /**
     * Adds an opened group to the running engine as a group peer, with its saved history and
     * receipts.
     */
    public final void registerGroup(String groupId, GroupSession session) {
        TalkManager engine = service.engine;
        if (engine == null) return;
        PairStore store = service.network.settings;
        String key = "g:" + groupId;
        engine.addGroup(groupId, session, store.getHistory(key), (List) (Object) store.getPheard().get(key));
    }

    /**
     * 1 status, 2 history of a peer changed, 3 notice, 4 pair gone, 5 new incoming stream (stored
     * or live), 6 audio work queued, 7 new incoming message, 8 finished ids or receipts changed,
     * 9 server ping received, 10 group gone, 11 talk started to a peer, 12 ping answered.
     */
    public final void handleCommand(int code, Object arg) {
        switch (code) {
            case 1: {
                EngineStatus status = (EngineStatus) arg;
                service.engineStatus = status;
                TalkService.receiving = status.state == 2;
                service.handler.post(new DispatchTask(service, status, (byte) 7));
                return;
            }
            case 2:
                service.handler.post(new ListenerNotifier((String) arg, (byte) 1));
                service.scheduleSave();
                return;
            case 3:
                service.handler.post(new NoticeTask((String) arg));
                return;
            case 4:
                service.engineQueue.post(new UnpairTask(service, (String) arg, (byte) 2));
                return;
            case 5: {
                if (!Boolean.TRUE.equals(arg) && service.network.settings.getUiFlag("vibrate")) {
                    Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) vibrator.vibrate(SystemHelper.vibrateShort());
                }
                return;
            }
            case 6:
                service.player.wakeUp();
                return;
            case 7:
            case 8:
                service.scheduleSave();
                return;
            case 9:
                service.holdPingLock(true);
                return;
            case 10:
                service.handler.post(new ListenerNotifier("g:" + arg, (byte) 2));
                return;
            case 11:
                service.handler.post(new ListenerNotifier((String) arg, (byte) 1));
                return;
            case 12:
                service.holdPingLock(false);
                return;
            default:
                return;
        }
    }
}
