/*
 * Runs on a handler thread after a background step has finished, and uses kind to choose one of
 * ten follow-up actions on the two payload objects. What first and second hold depends on kind.
 * Cases 0 to 5 finish work for a TalkActivity, such as a name save, an unpair, an update check, a
 * pairing wait label or an update-available label. Case 6, case 8 and the default case pass events
 * to every PairingCallbacks in TalkService.listeners. Case 7 does the same and also rebuilds
 * notifications 10 and 7 from an EngineStatus snapshot. Case 9 shows the text built by ReportTask.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkIncomingActivity;
import app.britetro.talk.TalkService;

import java.util.ArrayList;

public final class DispatchTask implements Runnable {
    /**
     * Chooses the branch in run(). Any value above 9 falls to the default case, which reads first
     * as an optional label and second as a GroupSnapshot.
     */
    public final byte kind;
    public final Object second;
    public final Object first;

    /**
     * Shorthand for kind 6: peer is passed to onPeerEvent as the first argument and message as the
     * second.
     */
    public DispatchTask(String peer, String message) {
        this.kind = 6;
        this.first = peer;
        this.second = message;
    }

    /**
     * The argument order is second, then first. For example, ReportTask posts new
     * DispatchTask(this, body, 9), so second is the ReportTask and first is the report text.
     */
    public DispatchTask(Object second, Object first, byte kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // ActionTask kind 0 posts this case. A null first means the name was saved; otherwise
            // first is the error code from the server request.
            case 0: {
                String error = (String) this.first;
                ActionTask task = (ActionTask) this.second;
                TargetClickListener listener = (TargetClickListener) task.target;
                // On success the dialog is dismissed, and the settings screen is shown again only
                // if it is still the current screen.
                if (error == null) {
                    ((AlertDialog) listener.extra).dismiss();
                    if ("settings".equals(listener.activity.screen)) {
                        listener.activity.showSettings();
                    }
                } else {
                    ((View) task.data).setEnabled(true);
                    TextView input = (EditText) listener.target;
                    TalkActivity activity = listener.activity;
                    input.setError(activity.errorText(error));
                }
                return;
            }
            // A non-null first is an error and only shows a toast. Null means success: the
            // engine-side removal is queued, and then the home screen is shown.
            case 1: {
                String text = (String) this.first;
                if (text != null) {
                    TalkActivity activity = (TalkActivity) ((DiagDialogListener) ((ActionRunnable) this.second).payload).owner;
                    activity.toast(activity.errorText(text));
                } else {
                    TalkService service = TalkService.instance;
                    if (service != null) {
                        String cid = ((DiagDialogListener) ((ActionRunnable) this.second).payload).text;
                        if (!service.stopped) {
                            // The UnpairTask is queued only while the service exists and is not
                            // stopped. The home screen is shown either way.
                            service.engineQueue.post(new UnpairTask(service, cid, (byte) 1));
                        }
                    }
                    TalkActivity activity = (TalkActivity) ((DiagDialogListener) ((ActionRunnable) this.second).payload).owner;
                    activity.showHome();
                }
                return;
            }
            case 2: {
                RunnableTask task = (RunnableTask) this.second;
                TalkActivity activity = (TalkActivity) task.context;
                // Does nothing if the activity is already finishing, so no toast or dialog is
                // raised on it.
                if (activity.isFinishing()) return;
                UpdateInfo result = (UpdateInfo) this.first;
                if (result == null) {
                    // When no update is found, the toast appears only if task.flag is set, so a
                    // check without the flag stays silent.
                    if (task.flag) activity.toast(activity.getString(R.string.upd_none));
                } else {
                    activity.alertBuilder().setTitle(R.string.upd_t).setMessage(R.string.upd_d)
                        .setPositiveButton(R.string.upd_yes, new ChoiceDialogListener(this, (byte) 0))
                        .setNegativeButton(R.string.later, null).show();
                }
                return;
            }
            case 3: {
                UpdateInfo result = (UpdateInfo) this.first;
                TalkActivity activity = (TalkActivity) this.second;
                // If applyUpdate returns false, ActionRunnable kind 1 is posted to the activity
                // handler instead of being run inline.
                if (!TalkNetwork.installUpdate(activity, result, false, null)) {
                    activity.handler.post(new ActionRunnable(this, (byte) 1));
                }
                return;
            }
            case 4: {
                InviteSession flow = (InviteSession) this.first;
                TalkActivity activity = (TalkActivity) this.second;
                // The label is shown only if the posting flow is still the activity's current
                // inviteFlow. A task left over from a replaced flow is ignored.
                if (flow == activity.inviteFlow && activity.sasWaitLabel != null) {
                    activity.sasWaitLabel.setVisibility(View.VISIBLE);
                }
                return;
            }
            case 5: {
                ScheduledTask task = (ScheduledTask) this.second;
                TextView label = (TextView) task.first;
                TalkActivity activity = (TalkActivity) task.owner;
                // The row is updated only while settings is the current screen and the label is
                // still attached to a parent, so a label that has been discarded is not changed.
                if ("settings".equals(activity.screen) && label.getParent() != null) {
                    label.setText(activity.getString(R.string.app_name) + " " + TalkNetwork.getVersionName(activity) + " · " + activity.getString(R.string.set_update_avail));
                    label.setTextColor(Theme.accentSoft);
                    LinearLayout row = (LinearLayout) task.second;
                    row.setOnClickListener(new ActionClickListener(this, (byte) 1));
                }
                return;
            }
            case 6: {
                // CopyOnWriteArraySet iterates over a snapshot, so a listener that adds or removes
                // listeners during the callback does not break the loop.
                for (PairingCallbacks callbacks : TalkService.listeners) callbacks.onPeerEvent((String) this.first, (String) this.second);
                return;
            }
            case 7: {
                for (PairingCallbacks callbacks : TalkService.listeners) callbacks.onGroupChanged((EngineStatus) this.first);

                TalkService service = (TalkService) this.second;
                EngineStatus status = (EngineStatus) this.first;
                ArrayList members = status.contacts;
                // talkingCount counts every member that is not hidden; listening counts state 2 and
                // idle counts state 1. Example: members in states 2, 1 and a hidden 2 give
                // talkingCount 2, listening 1 and idle 1.
                int talkingCount = 0;
                int listening = 0;
                int idle = 0;
                for (int i = 0; i < members.size(); i++) {
                    Contact v = (Contact) members.get(i);
                    if (v.hidden) continue;
                    talkingCount++;
                    if (v.state == 2) listening++;
                    else if (v.state == 1) idle++;
                }
                Contact speaker = status.findContact(status.incomingPeer);
                Contact target = status.findContact(status.target);
                String speakerKey;
                String statusLine;
                String text;
                // Receiving applies only when status.state is 2 and the incomingPeer is a member. The name is
                // status.speakerName if it is not empty, otherwise the speaker's label. A non-zero sentAt
                // switches to the stored-time text and sets speakerKey to null, so that case never
                // raises the full-screen alert.
                if (status.state == 2 && speaker != null) {
                    String name = (status.speakerName != null && status.speakerName.length() > 0) ? status.speakerName : speaker.label;
                    text = speaker.isGroup ? service.getString(R.string.n_recv_group, name, speaker.label) : service.getString(R.string.ptt_recv, name);
                    if (status.sentAt != 0L) text = TalkActivity.storedTimeText(service, name, status.sentAt);
                    statusLine = "🔊 " + text;
                    speakerKey = (status.sentAt != 0L) ? null : speaker.id;
                    service.lastTag = "receiving";
                } else {
                    // The tests run in order: talking to a found target, no visible members, any
                    // listening, any idle, else offline. In the example above, listening 1 wins
                    // over idle and gives the "listen one" text.
                    if (status.state == 1 && target != null) { text = service.getString(R.string.n_talking, target.label); service.lastTag = "talking"; }
                    else if (talkingCount == 0) { text = service.getString(R.string.n_connecting); service.lastTag = "connecting"; }
                    else if (listening > 0) { text = listening == 1 ? service.getString(R.string.n_listen_one) : service.getString(R.string.n_listen, listening); service.lastTag = "listening " + listening; }
                    else if (idle > 0) { text = service.getString(R.string.n_connecting); service.lastTag = "connecting"; }
                    else { text = service.getString(R.string.n_offline); service.lastTag = "offline"; }
                    // An empty statusLine makes the check below cancel notification 10.
                    statusLine = "";
                    speakerKey = null;
                }
                // service.lastStatusLine caches the last status line, so notification 10 is changed only
                // when the line itself changes.
                if (!statusLine.equals(service.lastStatusLine)) {
                    service.lastStatusLine = statusLine;
                    // Any failure while building or posting is ignored. lastStatusLine has already been
                    // updated, so the same line is not tried again.
                    try {
                        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (statusLine.length() == 0) {
                            nm.cancel(10);
                            // Resetting alertedSpeaker lets the next speaker raise the full-screen
                            // alert again.
                            service.alertedSpeaker = null;
                        } else {
                            PendingIntent pi = PendingIntent.getActivity(service, 4, new Intent(service, TalkActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            Notification.Builder b;
                            // On API 26 and later, a notification must name a channel, so the
                            // channel is ensured before the builder is created.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                b = SystemHelper.createSpeakBuilder(service);
                            } else {
                                b = new Notification.Builder(service);
                            }
                            b.setSmallIcon(R.drawable.ic_stat)
                             .setContentTitle(service.getString(R.string.app_name))
                             .setContentText(statusLine)
                             .setContentIntent(pi)
                             .setOnlyAlertOnce(true)
                             .setVisibility(Notification.VISIBILITY_PUBLIC)
                             .setCategory("msg")
                             .setShowWhen(true);
                            // Priority applies only before API 26; from 26 on, the channel's
                            // importance applies instead.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH);
                            // The full-screen alert needs a live speaker (speakerKey not null),
                            // the screen_show_off UI flag unset, no local transmission, and a
                            // speaker different from the one alerted last. alertedSpeaker stops repeat
                            // alerts for the same speaker.
                            if (speakerKey != null && !service.network.settings.getUiFlag("screen_show_off") && !TalkService.transmitting && !speakerKey.equals(service.alertedSpeaker)) {
                                service.alertedSpeaker = speakerKey;
                                boolean inForeground = TalkIncomingActivity.foreground;
                                Intent inCall = new Intent(service, TalkIncomingActivity.class).putExtra("cid", speakerKey).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                // Request code 6 keeps this PendingIntent separate from the
                                // content intent, which uses code 4.
                                PendingIntent fsPi = PendingIntent.getActivity(service, 6, inCall, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                b.setFullScreenIntent(fsPi, true).setCategory("call");
                                service.incomingShown++;
                                // The existing notification 10 is cancelled first, so the notify
                                // below posts it again instead of updating it in place.
                                nm.cancel(10);
                                boolean canDraw = false;
                                // If canDrawOverlays throws, it counts as false. The activity is
                                // started directly only when overlay drawing is allowed; otherwise
                                // only the full-screen intent is attached.
                                try { canDraw = Settings.canDrawOverlays(service); } catch (Throwable ignored) {}
                                if (canDraw) {
                                    try { service.startActivity(inCall); } catch (Throwable ignored) {}
                                }
                            }
                            nm.notify(10, b.build());
                        }
                    } catch (Throwable ignored) {}
                }
                // Notification 7 is rebuilt only when the text differs from service.notifyText.
                if (!text.equals(service.notifyText)) {
                    service.notifyText = text;
                    try { ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7, service.buildNotification(text)); } catch (Throwable ignored) {}
                }
                // Ends a hold once the engine is not talking (state not 1), has no target, and more than
                // 1500 ms have passed since holdStart. Example: holdStart 10000 and now 11600
                // gives 1600, so the hold ends and the timeout callback is removed.
                if (((TalkService) this.second).holding && status.state != 1 && status.target == null && SystemClock.uptimeMillis() - ((TalkService) this.second).holdStart > 1500L) {
                    ((TalkService) this.second).holding = false;
                    ((TalkService) this.second).handler.removeCallbacks(((TalkService) this.second).timeoutRunnable);
                }
                return;
            }
            // UnpairTask's default case posts this case with the peer name as first. The service
            // stops itself when no pairs remain.
            case 8: {
                UnpairTask task = (UnpairTask) this.second;
                Service service = task.service;
                for (PairingCallbacks callbacks : TalkService.listeners) callbacks.onPeerEvent(task.pairId, (String) this.first);
                if (!PairStore.hasPairs(service)) service.stopSelf();
                return;
            }
            // first holds the body text from ReportTask; TalkUtils.buildReport combines it with
            // the task's name, value and extra.
            case 9: {
                ReportTask task = (ReportTask) this.second;
                ((TextDialog) task.other).showDiagnostics(TalkUtils.buildReport(task.name, task.value, (String) this.first, task.extra));
                return;
            }
            // Every listener gets onStatusChanged. onLabel is also called, with a "g_" prefix, only
            // when a message is present.
            default: {
                String message = (String) this.first;
                for (PairingCallbacks listener : TalkService.listeners) {
                    listener.onStatusChanged((GroupSnapshot) this.second);
                    if (message != null) listener.onLabel("g_".concat(message));
                }
                return;
            }
        }
    }
}
