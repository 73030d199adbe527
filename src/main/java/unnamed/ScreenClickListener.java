/*
 * Routes clicks from the views of the activity's screens to one of eighteen actions on the activity,
 * chosen by the byte given to the constructor; any other byte produces a diagnostics report. Most
 * actions are single calls into the activity or the running service. A few build dialogs in code:
 * the chat menu, the talk-key learning sheet and the rename prompt. The talk action reads the
 * activity's current conversation and drives the shared talk session while holding that session's
 * lock. The report gathers settings, engine counters and service state into separate text parts
 * and hands them to one callback, either directly or through a task on the service's group
 * manager, which adds the group part.
 */
package unnamed;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkKeyService;
import app.britetro.talk.TalkService;

import java.util.ArrayList;
import java.util.Collection;

public final class ScreenClickListener implements View.OnClickListener {
    /**
     * Activity whose state and helpers every action reads or changes; one listener instance is
     * bound to it for its whole life.
     */
    public final TalkActivity activity;
    /**
     * Picks the branch in onClick. Values 0 to 17 map to the named cases. Every other value runs
     * the report, including negative ones, since a byte is signed.
     */
    public final byte actionId;

    @Override
    public final void onClick(View view) {
        switch (this.actionId) {
            case 0:
                showChatMenu(view);
                return;
            case 1:
                onTalkPressed(view);
                return;
            case 2:
                goBack(view);
                return;
            case 3:
                acceptRequest(view);
                return;
            case 4:
                declineRequest(view);
                return;
            case 5:
                openSettings(view);
                return;
            case 6:
                openCreateGroup(view);
                return;
            case 7:
                openInvite(view);
                return;
            case 8:
                cancelGroupJoin(view);
                return;
            case 9:
                showLearnDialog(view);
                return;
            case 10:
                clearTalkKey(view);
                return;
            case 11:
                requestA11y(view);
                return;
            case 12:
                openJoin(view);
                return;
            case 13:
                showFrequencyMenu(view);
                return;
            case 14:
                showRenameDialog(view);
                return;
            case 15:
                refreshStatus(view);
                return;
            // Settings rows for the battery exemption and the full-screen / overlay permission.
            case 16:
                new SettingsClickListener(activity, (byte) 0).onClick(null, 0);
                return;
            case 17:
                new SettingsClickListener(activity, (byte) 6).onClick(null, 0);
                return;
            // Reached for any unmapped action byte, so adding a new case needs a number outside 0
            // to 17 that no view already uses for the report.
            default:
                {
                    // Collects a diagnostics report of the app, the talk engine and the service
                    // The static instance is read once, so every part of the report describes the
                    // same service object even if the static field changes while the text is
                    // built.
                    TalkService service = TalkService.instance;
                    // One line of app facts joined by middle dots. Listen shows "off" when the
                    // listen_off flag is set, and migrated is true only for a positive
                    // migrated_at. With 2 pairs and 1 group it reads "... · pairs 2 · groups 1 ·
                    // ...".
                    String summary = new StringBuilder().append(activity.getString(R.string.app_name)).append(" ")
                            .append(TalkNetwork.getVersionName(activity))
                            .append(" (").append(TalkNetwork.getVersionCode(activity)).append(") \u00b7 Android ").append(Build.VERSION.SDK_INT)
                            .append(" \u00b7 pairs ").append(activity.network.settings.getPairs().size()).append(" \u00b7 groups ")
                            .append(activity.network.settings.getGroups().size()).append(" \u00b7 pending joins ")
                            .append(activity.network.settings.getPendingGroups().size())
                            .append(" \u00b7 pends ").append(activity.network.settings.getPending().size()).append(" \u00b7 listen ")
                            .append(activity.network.settings.getUiFlag("listen_off") ? "off" : "on").append(" \u00b7 registered ")
                            .append(activity.network.settings.getUiFlag("registered")).append(" \u00b7 migrated ")
                            .append(activity.network.settings.getCounter("migrated_at") > 0L).append(" \u00b7 font ").append(activity.fontScale())
                            .append(" \u00b7 width ").append(activity.screenWidthDp()).append("dp").toString();
                    // Every delivery path below ends in this one callback, so the report reaches
                    // the activity the same way whether or not a service is running.
                    TextDialog callback = new TextDialog(activity, (byte) 0);
                    // With no running service, only the summary is known, and the engine, third
                    // and service parts are passed as null.
                    if (service == null) {
                        callback.showDiagnostics(TalkUtils.buildReport(summary, null, null, null));
                    } else {
                        TalkManager engine = service.engine;
                        String engineReport;
                        // A service without an engine still yields a service part below; only the
                        // engine part is left null.
                        if (engine == null) {
                            engineReport = null;
                        } else {
                            // Holds the engine's monitor, the same one onTalkPressed takes, so
                            // counters, the queue and the rooms map are read as one consistent set
                            // and are not changed midway by synchronized engine code.
                            synchronized (engine) {
                                StringBuilder builder = new StringBuilder();
                                // One timestamp is taken up front so the mode shown is evaluated
                                // at a single instant.
                                long uptimeMillis = SystemClock.uptimeMillis();
                                builder.append("engine: ");
                                builder.append(engine.started ? "started" : "stopped");
                                builder.append(" \u00b7 rooms ");
                                builder.append(engine.peers.size());
                                builder.append(" \u00b7 keep ");
                                builder.append(engine.keepAlive ? "on (screen off)" : "off");
                                builder.append(" \u00b7 target ");
                                // The target id is shortened by TalkUtils.shortId, as room and
                                // owner ids are below, to keep the lines compact.
                                builder.append(TalkUtils.shortId(engine.pickPeer()));
                                builder.append(" \u00b7 mode ");
                                builder.append(engine.computeState(uptimeMillis));
                                builder.append(" \u00b7 autoplay ");
                                builder.append(engine.playback.stopped ? "off" : "on");
                                builder.append(" \u00b7 unheard ");
                                builder.append(engine.countUnheard());
                                builder.append(" \u00b7 queue ");
                                builder.append(engine.incoming.sessions.size());
                                builder.append(" (dropped ");
                                builder.append(engine.incoming.removedCount);
                                builder.append(")\n");
                                builder.append("totals: tx ");
                                builder.append(engine.talkCount);
                                builder.append(" rx ");
                                builder.append(engine.incomingCount);
                                builder.append(" badMac ");
                                builder.append(engine.decryptFailCount);
                                builder.append(" unsupported ");
                                builder.append(engine.invalidCount);
                                builder.append(" replayed ");
                                builder.append(engine.expiredCount);
                                builder.append(" congested ");
                                builder.append(engine.congestedCount);
                                builder.append(" badUrl ");
                                builder.append(engine.badUrlCount);
                                builder.append(" groupDropped ");
                                builder.append(engine.groupDropCount);
                                builder.append(" \u00b7 stored quiet ");
                                builder.append(engine.skippedCount);
                                builder.append(" \u00b7 stored incomplete ");
                                builder.append(engine.purgedCount);
                                builder.append(" \u00b7 short taps ");
                                builder.append(engine.shortTapCount);
                                builder.append(" \u00b7 player underruns ");
                                builder.append(engine.playback.dropCount);
                                builder.append(" concealed ");
                                builder.append(engine.playback.concealedFrames);
                                builder.append("\n");
                                builder.append("mic: switched ");
                                builder.append(engine.micSwitchCount);
                                builder.append(" \u00b7 silent talks ");
                                builder.append(engine.silentCount);
                                builder.append(" \u00b7 cut by server (not the limit) ");
                                builder.append(engine.serverCutCount);
                                builder.append(" \u00b7 last cut ");
                                builder.append(engine.cutReason);
                                builder.append("\n");
                                builder.append("last talk: ");
                                builder.append(engine.lastTalk);
                                builder.append("\n");
                                builder.append("last incoming: ");
                                builder.append(engine.lastIncoming);
                                builder.append("\n");
                                // Appends one line per room, in the map's iteration order, each
                                // starting with "group " or "pair " and its short id.
                                for (Peer room : (Collection<Peer>) engine.peers.values()) {
                                    builder.append(room.isGroup() ? "group " : "pair ");
                                    builder.append(TalkUtils.shortId(room.describe()));
                                    builder.append(": link ");
                                    builder.append(room.state);
                                    builder.append(room.removed ? " GONE" : "");
                                    builder.append(" \u00b7 connects ");
                                    builder.append(room.openCount);
                                    builder.append(" drops ");
                                    builder.append(room.dropCount);
                                    builder.append(" attempt ");
                                    builder.append(room.retryCount);
                                    builder.append(" rtt ");
                                    builder.append(room.rttMs);
                                    builder.append(" \u00b7 srvPings ");
                                    builder.append(room.pingCount);
                                    builder.append(" keeps ");
                                    builder.append(room.keepCount);
                                    builder.append(" \u00b7 msgs tx ");
                                    builder.append(room.sentCount);
                                    builder.append(" rx ");
                                    builder.append(room.receivedCount);
                                    builder.append(" \u00b7 bytes tx ");
                                    builder.append(room.bytesSent);
                                    builder.append(" rx ");
                                    builder.append(room.bytesReceived);
                                    builder.append(" \u00b7 pendingHeard ");
                                    builder.append(room.pendingHeard.size());
                                    builder.append(" \u00b7 hist ");
                                    builder.append(room.history.size());
                                    // The close reason and last error are added only when
                                    // non-empty, so a healthy room shows neither label. Both
                                    // strings must be non-null, or length() throws inside the
                                    // lock.
                                    if (room.lastClose.length() > 0) {
                                        builder.append(" \u00b7 lastClose ");
                                        builder.append(room.lastClose);
                                    }
                                    if (room.lastError.length() > 0) {
                                        builder.append(" \u00b7 lastErr ");
                                        builder.append(room.lastError);
                                    }
                                    // Every room that is not a PairPeer is cast to GroupPeer, so
                                    // the report relies on those being the only two room kinds. A
                                    // third kind would throw ClassCastException here.
                                    if (room instanceof PairPeer) {
                                        PairPeer pair = (PairPeer) room;
                                        builder.append(" \u00b7 peer ");
                                        builder.append(pair.peerName);
                                        builder.append(pair.peerOnline ? " online" : " offline");
                                    } else {
                                        GroupPeer group = (GroupPeer) room;
                                        GroupMember owner = group.store.findOwnerMember();
                                        builder.append(" \u00b7 members ");
                                        builder.append(group.store.getMemberCount());
                                        builder.append(" epoch ");
                                        builder.append(group.store.getVersion());
                                        builder.append(" key ");
                                        builder.append(group.store.getKeyEpoch());
                                        builder.append(group.store.isReady() ? " (current)" : " (none)");
                                        builder.append(" \u00b7 owner ");
                                        // The owner label is "?" when there is no owner, "me" when
                                        // the owner id equals this device's selfId, and otherwise
                                        // the short form of the owner's id.
                                        builder.append(owner == null ? "?" : owner.id.equals(group.store.selfId) ? "me" : TalkUtils.shortId(owner.id));
                                        builder.append(" \u00b7 keys taken ");
                                        builder.append(group.keyUpdates);
                                        builder.append(" refused ");
                                        builder.append(group.keyFailures);
                                        builder.append(" (owner-pin refused ");
                                        builder.append(group.store.getFailCount());
                                        builder.append(")");
                                        builder.append(" \u00b7 opened ");
                                        builder.append(group.decryptedCount);
                                        builder.append(" notOpened ");
                                        builder.append(group.undecryptedCount);
                                        builder.append(" trials ");
                                        builder.append(group.senders.attempts);
                                        builder.append(" forged ");
                                        builder.append(group.senders.misses);
                                        builder.append(" \u00b7 floorBusy ");
                                        builder.append(group.floorDeniedCount);
                                        builder.append(" \u00b7 held ");
                                        builder.append(group.queuedCount);
                                        builder.append(" (dropped ");
                                        builder.append(group.queueDropCount);
                                        builder.append(", waiting ");
                                        builder.append(group.pendingQueue.size());
                                        builder.append(")");
                                    }
                                    builder.append("\n");
                                }
                                engineReport = builder.toString();
                            }
                        }
                        // Fixed texts reused below for empty suffixes, unknown values and the off
                        // state.
                        String empty = "";
                        String dash = "-";
                        String off = "off";
                        StringBuilder builder = new StringBuilder("service: ui ")
                                .append(TalkService.transmitting ? "visible" : "hidden").append(" \u00b7 screen ");
                        // Defaults to on, so a failed PowerManager lookup reports the screen as on
                        // rather than aborting the report.
                        boolean screenOn = true;
                        try {
                            screenOn = ((PowerManager) service.getSystemService(Context.POWER_SERVICE)).isInteractive();
                        } catch (Throwable e) {}
                        // Builds the service line. Migration shows FAILED whenever migrate_failed
                        // is positive, even if migrated_at is also set; it shows done only for a
                        // positive migrated_at, and "-" otherwise. The load error is added in
                        // brackets only when non-empty.
                        StringBuilder builder1 = builder.append(screenOn ? "on" : "off").append(" \u00b7 mic type ")
                                .append(service.foregroundStarted).append(" \u00b7 headset ").append(service.mediaSession != null ? "on" : "off")
                                .append(" \u00b7 autoplay ").append(service.network.settings.getUiFlag("autoplay_off") ? "off" : "on")
                                .append(" \u00b7 keyLost ").append(service.lostKeyCount).append(" \u00b7 loadFails ")
                                .append(service.loadFailCount).append(service.lastErrorName.length() > 0 ? " (" + service.lastErrorName + ")" : "")
                                .append(" \u00b7 adopted ").append(service.adoptedCount).append(" \u00b7 rekeyed ")
                                .append(service.rekeyCount).append(" \u00b7 srvPing wakes ").append(service.pingCount).append(" (held ")
                                .append(service.pingHolds).append(") \u00b7 migration ")
                                .append(service.network.settings.getCounter("migrate_failed") > 0L ? "FAILED (old pair unreadable, kept)"
                                : service.network.settings.getCounter("migrated_at") > 0L ? "done" : "-").append(" \u00b7 notif ")
                                .append(service.lastTag).append(" \u00b7 flowActive ").append(TalkService.flowActive)
                                .append("\nmic watch: order ");
                        // Joins the split mic_src2 entries with arrows and puts no separator
                        // before the first. Entries X and Y give "X → Y", a single entry gives
                        // just that entry, and an empty split gives an empty string.
                        StringBuilder order = new StringBuilder();
                        for (String source : StringLists.split(service.network.settings.getSetting("mic_src2"))) {
                            String separator;
                            if (order.length() > 0) {
                                separator = " \u2192 ";
                            } else {
                                separator = "";
                            }
                            order.append(separator);
                            order.append(source);
                        }
                        // The learned value prints "-" when the preference is null and the raw
                        // stored string otherwise, next to the arrow-joined order built above.
                        StringBuilder builder3 = builder1.append(order.toString()).append(" \u00b7 learned ")
                                .append(service.network.settings.getSetting("mic_src2") == null ? "-" : service.network.settings.getSetting("mic_src2"))
                                .append(" \u00b7 last ").append(MicWatch.lastSource).append(" \u00b7 switched ").append(MicWatch.switches)
                                .append(" \u00b7 silent talks ").append(MicWatch.silentTalks).append("\ntalk button: presses ")
                                .append(TalkActivity.talkPresses).append(" \u00b7 cancels ").append(TalkActivity.talkCancels)
                                .append(" \u00b7 chirps start/end ").append(Chirps.durationMs(0)).append(" ms \u00b7 incoming ")
                                .append(Chirps.durationMs(3))
                                .append(" ms \u00b7 media volume ");
                        // Stays "?" if the audio service lookup or query throws. Otherwise it
                        // becomes current over maximum volume of the music stream, for example "7/15".
                        String volume = "?";
                        try {
                            AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        } catch (Throwable e) {}
                        StringBuilder builder4 = builder3.append(volume).append("\ntalk key: ");
                        // A key code of 0 prints "-" instead of being passed to
                        // KeyEvent.keyCodeToString.
                        int keyCode = TalkUtils.learnedKey(service.network.settings);
                        // The accessibility state has three values: "off" when TalkKeyService is
                        // not enabled, "enabled, not bound" when it is enabled but not bound, and
                        // "on" when it is both.
                        StringBuilder builder5 = builder4.append(keyCode == 0 ? "-" : KeyEvent.keyCodeToString(keyCode))
                                .append(" \u00b7 a11y ")
                                .append(TalkKeyService.isServiceEnabled(service) ? TalkKeyService.connected ? "on" : "enabled, not bound"
                                : "off").append(" \u00b7 a11y keys ").append(TalkKeyService.pressCount).append(" \u00b7 talks ")
                                .append(TalkUtils.talkCount).append(" \u00b7 short ").append(TalkUtils.tapCount).append(" \u00b7 toggles ")
                                .append(TalkUtils.triggerCount).append(" \u00b7 last ").append(TalkUtils.lastTrigger).append(" \u00b7 screen-off volume ")
                                .append(service.remotePlayback ? "taken" : dash).append("\nincoming screen: ")
                                .append(service.network.settings.getUiFlag("screen_show_off") ? "off" : "on").append(" \u00b7 shown ")
                                .append(service.incomingShown).append(" \u00b7 overlay ");
                        // Defaults to false, so a throwing overlay check reports no overlay
                        // permission.
                        boolean canOverlay = false;
                        try {
                            canOverlay = Settings.canDrawOverlays(service);
                        } catch (Throwable e) {}
                        // Closes the service part with a trailing newline. Auto update reads "on"
                        // unless autoupd_off is set, and the last error is added only when
                        // TalkNetwork.lastError is non-null.
                        String serviceReport = builder5.append(canOverlay).append(" \u00b7 full-screen ").append(service.canUseFullScreenIntent())
                                .append(" \u00b7 sounds press ").append(AudioDecoder.pressSoundsOn ? "on" : "off").append(" / incoming ")
                                .append(AudioDecoder.incomingSoundsOn ? "on" : "off").append(" \u00b7 tap lock ").append(TalkManager.tapLock ? "on" : "off")
                                .append(" \u00b7 player stalls ").append(TalkPlayer.stallCount).append(" write fails ").append(TalkPlayer.writeErrorCount)
                                .append(" pause cuts ").append(TalkPlayer.resetCount).append("\nauto update: ")
                                .append(!service.network.settings.getUiFlag("autoupd_off") ? "on" : off).append(" \u00b7 ")
                                .append(TalkService.autoUpdateStatus).append(TalkNetwork.lastError != null ? " \u00b7 last error " + TalkNetwork.lastError : empty)
                                .append("\n").toString();
                        // The group path runs only when the service has its group manager. It
                        // passes the callback and all gathered parts to a ReportTask on the
                        // manager's queue, which adds the group part, and the return skips the
                        // direct call below.
                        GroupSyncManager groups = service.groupSync;
                        if (groups != null) {
                            groups.post(new ReportTask(service, groups, callback, summary, engineReport, serviceReport, (byte) 1));
                            return;
                        }
                        // Fallback when there is no group manager: the report is delivered at
                        // once, with its third part null.
                        callback.showDiagnostics(TalkUtils.buildReport(summary, engineReport, null, serviceReport));
                    }
                    return;
                }
        }
    }

    /**
     * Asks the activity to refresh its status view, passing true.
     */
    private final void refreshStatus(View view) {
        activity.refreshStatus(true);
    }

    /**
     * Builds the overflow menu for the open conversation. Labels and actions are added in matching
     * order, so item i of the dialog runs action i.
     */
    private final void showChatMenu(View view) {
        String cid = activity.convId;
        // Without an open conversation there is nothing to act on and no menu is shown.
        if (cid == null) return;
        ArrayList actions = new ArrayList();
        ArrayList labels = new ArrayList();
        // A "g:" prefix marks a group, and the id after it keys the menu tasks and the ownedGroups
        // lookup. A pair conversation gets only the unpair item.
        if (cid.startsWith("g:")) {
            String groupId = cid.substring(2);
            // Only ids found in groupSnapshot.ownedGroups get the invite and delete items. For such a
            // group the menu reads members, invite, leave, delete, settings; for any other group
            // it reads members, leave, settings.
            boolean isOwner = activity.groupSnapshot.ownedGroups.contains(groupId);
            labels.add(activity.getString(R.string.menu_members));
            actions.add(new TalkMenuTask(activity, groupId, (byte) 0));
            if (isOwner) {
                labels.add(activity.getString(R.string.menu_invite_g));
                actions.add(new TalkMenuTask(activity, groupId, (byte) 1));
            }
            labels.add(activity.getString(R.string.menu_leave));
            // The leave action checks the same ownedGroups flag that decided the extra items.
            actions.add(new TalkMenuTask(activity, groupId, (byte) 7));
            if (isOwner) {
                labels.add(activity.getString(R.string.menu_delete));
                actions.add(new TalkMenuTask(activity, groupId, (byte) 2));
            }
        } else {
            labels.add(activity.getString(R.string.menu_unpair));
            actions.add(new TalkMenuTask(activity, cid, (byte) 3));
        }
        // The settings entry is added for every conversation kind and is always the last item.
        labels.add(activity.getString(R.string.menu_settings));
        actions.add(new TalkMenuTask(activity, cid, (byte) 8));
        AlertDialog.Builder builder = activity.alertBuilder().setItems((CharSequence[]) labels.toArray(new String[0]), new ChoiceDialogListener(actions, (byte) 1));
        // The close button has no listener, so it only dismisses the dialog.
        builder.setNegativeButton(R.string.menu_close, null).show();
    }

    /**
     * Opens the settings screen through the activity.
     */
    private final void openSettings(View view) {
        activity.showSettings();
    }

    /**
     * Opens the activity's create-group flow.
     */
    private final void openCreateGroup(View view) {
        activity.openCreateGroup();
    }

    /**
     * Opens the join flow with both arguments null.
     */
    private final void openJoin(View view) {
        activity.openJoin(null, null);
    }

    /**
     * The Cancel of the group-join wait: sends ResetFlowAction 3 (cancel the join) through withService,
     * then returns to the home screen; the command is queued before the screen changes.
     */
    private final void cancelGroupJoin(View view) {
        ResetFlowAction command = new ResetFlowAction((byte) 3);
        activity.withService(command);
        activity.showHome();
    }

    /**
     * Declines the pending request that the approval dialog shows, identified by the activity's
     * approvalGroup and approvalPeer.
     */
    private final void declineRequest(View view) {
        // The request is looked up before the dialog is dismissed, while the approval fields still
        // name it.
        PendingMember it = activity.findRequest(activity.approvalGroup, activity.approvalPeer);
        Dialog dialog = activity.approvalDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        // The dialog closes even when the request can no longer be found; in that case nothing is
        // sent to the service.
        if (it == null) return;
        activity.withService(new ApproveAction(it, false));
    }

    /**
     * Accepts the request that the approval dialog shows. It mirrors declineRequest except that it
     * passes true to ApproveAction.
     */
    private final void acceptRequest(View view) {
        PendingMember it = activity.findRequest(activity.approvalGroup, activity.approvalPeer);
        Dialog dialog = activity.approvalDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        if (it == null) return;
        activity.withService(new ApproveAction(it, true));
    }

    /**
     * Hands off to the activity's accessibility request.
     */
    private final void requestA11y(View view) {
        activity.requestA11y();
    }

    /**
     * Shows the bottom sheet that captures a talk key. A title, a 110 dp ring with a 44 dp icon
     * centred on it, a prompt, a hint, a save button and a cancel button are stacked in one
     * column.
     */
    private final void showLearnDialog(View view) {
        LinearLayout column = activity.newColumn();
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(activity.dp(8), 0, activity.dp(8), activity.dp(4));
        TextView title = activity.textLabel(activity.getString(R.string.learn_t), 16.0f, true, TalkActivity.colorText);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        column.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View ring = new View(activity);
        RingDrawable ringDrawable = new RingDrawable();
        ring.setBackground(ringDrawable);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(activity.dp(110), activity.dp(110));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = activity.dp(10);
        FrameLayout group = new FrameLayout(activity);
        group.addView(ring, new FrameLayout.LayoutParams(activity.dp(110), activity.dp(110)));
        ImageView icon = new ImageView(activity);
        IconDrawable drawable = new IconDrawable("o 12 12 8 o 12 12 3 M12 2v3M12 19v3M2 12h3M19 12h3", Theme.accentSoft, 1.8f);
        icon.setImageDrawable(drawable);
        group.addView(icon, new FrameLayout.LayoutParams(activity.dp(44), activity.dp(44), Gravity.CENTER));
        column.addView(group, lp);
        TextView prompt = activity.textLabel(activity.getString(R.string.learn_hold), 17.0f, true, TalkActivity.colorText);
        prompt.setGravity(Gravity.CENTER_HORIZONTAL);
        prompt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        column.addView(prompt, activity.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
        TextView hint = activity.textLabel(activity.getString(R.string.learn_hint), 12.5f, false, TalkActivity.colorTextMuted);
        hint.setGravity(Gravity.CENTER_HORIZONTAL);
        hint.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        column.addView(hint, activity.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, 6));
        // The save button starts hidden, and the sheet opens with only cancel
        // visible.
        Button save = activity.actionButton(activity.getString(R.string.learn_save), true);
        save.setVisibility(View.GONE);
        column.addView(save, activity.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, 14));
        Button cancel = activity.actionButton(activity.getString(R.string.cancel), false);
        column.addView(cancel, activity.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, 8));
        // A one-element array acts as a mutable cell. It starts at 0 and is shared by the posted
        // task, the key listener and both button listeners, so they all see the same value.
        int[] learnedKey = {0};
        // The holder is passed to the TalkTask before its task field is set. The task, the dismiss
        // listener and the cancel listener then share one reference to it.
        ApproveAction runnableHolder = new ApproveAction();
        TalkTask talkTask = new TalkTask(activity, learnedKey, runnableHolder, ringDrawable, (byte) 2);
        runnableHolder.request = talkTask;
        // The sheet is stored on the activity before the task is posted, so code running on the
        // main handler can find it through keyLearnDialog.
        activity.keyLearnDialog = activity.showBottomSheet(column);
        TalkActivity.appVisible = true;
        // Posting runs the task later on the main thread, after the listeners below have been
        // attached.
        activity.handler.post((TalkTask) runnableHolder.request);
        // Key presses delivered to the sheet go to KeyLearnListener together with every view it
        // may change and the shared cell.
        activity.keyLearnDialog.setOnKeyListener(new KeyLearnListener(activity, ringDrawable, prompt, hint, learnedKey, icon, save, cancel));
        activity.keyLearnDialog.setOnDismissListener(new DismissListener(activity, runnableHolder));
        save.setOnClickListener(new DialogClickListener(activity, learnedKey, (byte) 2));
        cancel.setOnClickListener(new LearnToggleListener(activity, learnedKey, ringDrawable, icon, prompt, hint, save, cancel, runnableHolder));
    }

    /**
     * Writes 0 under "ptt_key", lets a running service update its media session, then shows the
     * settings screen.
     */
    private final void clearTalkKey(View view) {
        activity.network.settings.setCounter(0L, "ptt_key");
        TalkService talkService = TalkService.instance;
        if (talkService != null) {
            // Skipped when no service is running.
            talkService.updateMediaSession();
        }
        activity.showSettings();
    }

    /**
     * Handles the talk button for the open conversation.
     */
    private final void onTalkPressed(View view) {
        if (activity.convId == null) return;
        // Without the microphone permission, the permission is requested
        // and no talk is started.
        int permission = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            activity.requestMicPermission();
            return;
        }
        // With no active session, the user sees the "offline" notice.
        TalkManager manager = TalkActivity.activeSession();
        if (manager == null) {
            activity.showNotice("offline");
            return;
        }
        // An outgoing talk already in progress is toggled by the press, and the conversation id is
        // not checked against the session.
        if (manager.isTalking()) {
            manager.releaseTalk();
            return;
        }
        String convId = activity.convId;
        // Selection, tap handling and the status update run under the session's monitor, the same
        // one the report holds while it reads the engine.
        synchronized (manager) {
            // Only a startTalkTo result of 1 goes on. Any other result leaves the session unchanged
            // and publishes nothing.
            if (manager.startTalkTo(convId) == 1) {
                manager.pressTracker.allowDouble = true;
                // allowDouble is set before the tap is consumed at the current uptime. A result of
                // 2 ends the talk before the status is published.
                if (manager.pressTracker.consumeTap(SystemClock.uptimeMillis()) == 2) {
                    manager.endTalk();
                }
                manager.publishStatus();
                return;
            }
        }
    }

    /**
     * Forwards to the activity's back handling.
     */
    private final void goBack(View view) {
        activity.onBackPressed();
    }

    /**
     * Shows the activity's frequency menu.
     */
    private final void showFrequencyMenu(View view) {
        activity.showFrequencyMenu();
    }

    /**
     * Prompts for a new display name, pre-filled with the stored one.
     */
    private final void showRenameDialog(View view) {
        TextView nameInput = activity.styledInput("");
        String displayName = activity.network.settings.getMe();
        nameInput.setText(displayName);
        // The 24-character limit is installed after setText, so a longer stored name first appears
        // in full, and the limit applies to later edits.
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(24);
        nameInput.setFilters(new InputFilter[]{lengthFilter});
        FrameLayout wrap = new FrameLayout(activity);
        wrap.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0);
        wrap.addView(nameInput);
        AlertDialog.Builder builder = activity.alertBuilder().setTitle(R.string.rename_t).setView(wrap);
        // A null listener only creates the button. The real listener is attached after show(), so
        // a press does not dismiss the dialog on its own and TargetClickListener decides when to
        // close it.
        builder.setPositiveButton(R.string.rename_save, null);
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.show();
        // getButton is called only after show(), because the dialog's buttons exist only once it
        // is shown.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new TargetClickListener(activity, nameInput, dialog, (byte) 0));
    }

    /**
     * Opens the activity's invite screen.
     */
    private final void openInvite(View view) {
        activity.openInvite();
    }

    /**
     * Binds the action byte and the activity; both are final, so one instance always performs the
     * same action.
     */
    public ScreenClickListener(TalkActivity talkActivity, byte b) {
        this.actionId = b;
        this.activity = talkActivity;
    }
}
