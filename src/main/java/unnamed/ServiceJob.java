/*
 * Carries out background jobs for TalkService, one per kind. The jobs cover starting the talk
 * engine and group sync, push-to-talk hold and long-press handling, playback state and pair key
 * refreshes, completing pending pair requests from the server's pair list, and checking
 * for and installing updates. Most cases read or replace the service's shared engine, settings and
 * status fields. Locks are taken on the TalkManager wherever its state changes. Case 1 leaves the
 * keys of the pairs it adds to ActionRunnable kind 6 on the engine queue, and case 9 always clears
 * the service's updating flag on exit.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

public final class ServiceJob implements Runnable {
    public final byte kind;
    public final TalkService service;

    public ServiceJob(TalkService service, byte kind) {
        this.kind = kind;
        this.service = service;
    }

    /**
     * This is polled while push-to-talk is held. For example, with a press at 1000 ms, a check at
     * 1250 does nothing and a check at 1310 tries to start talking.
     */
    private void checkLongPress() {
        PttState ptt = this.service.pttState;
        long now = SystemClock.uptimeMillis();
        // a press held for at least 300 ms starts talking once
        if (ptt.pressed && !ptt.handled && now - ptt.downTime >= 300L) {
            ptt.handled = true;
            TalkManager engine = this.service.engine;
            boolean started = false;
            if (engine != null) {
                synchronized (engine) {
                    started = engine.startTalkTo(null) == 1;
                }
            }
            // If no engine exists, or startTalk did not return 1, handled is cleared so that a
            // later check tries again.
            if (!started) {
                this.service.pttState.handled = false;
            }
        }
    }

    private void startSession() {
        TalkService svc = this.service;
        // A stopped service never creates an engine.
        if (svc.stopped) {
            return;
        }
        boolean screenOn = true;
        TalkController callback = new TalkController(svc);
        TalkManager engine = new TalkManager(callback);
        try {
            engine.serverHost = new URI("https://" + TalkApiClient.wsHost).getHost();
        }
        catch (Exception e) {}
        // Restores up to 256 ids stored under "done" and marks them arrived in the jitter buffer
        // before the engine starts.
        long[] doneIds = Base64Util.decodeLongs(256, ((SharedPreferences) svc.network.settings.holder).getString("done", null));
        synchronized (engine) {
            for (long id : doneIds) {
                engine.incoming.rememberId(id);
            }
        }
        // If the power service call fails, screenOn stays true, which leaves keep-alive off.
        try {
            screenOn = ((PowerManager)svc.getSystemService(Context.POWER_SERVICE)).isInteractive();
        }
        catch (Throwable e) {}
        engine.setKeepAlive(!screenOn);
        engine.setPlaybackShutdown(svc.network.settings.getUiFlag("autoplay_off"));
        // The engine is published on the service and handed to the audio player before
        // loadPairKeys and start run.
        svc.engine = engine;
        {
            TalkPlayer player = svc.player;
            player.session = engine;
            player.wakeUp();
        }
        svc.loadPairKeys(false);
        engine.start();
        TalkApiClient client;
        try {
            // Falls back to the default client when the signing key cannot be set up.
            client = svc.network.initSigningKey();
        }
        catch (Throwable e) {
            client = svc.network.apiClient;
        }
        GroupSyncManager groupSync = new GroupSyncManager(client, svc.groupsQueue, new GroupStore(svc.network.settings), new ResetFlowAction((byte) 5));
        groupSync.cacheHost = new TalkController(svc);
        groupSync.uiHost = new TalkController(svc);
        groupSync.fastPoll = TalkService.transmitting;
        // The group sync manager becomes the engine's listener. Its first job is then posted, and
        // a forced refresh is checked.
        engine.groupController = groupSync;
        svc.groupSync = groupSync;
        groupSync.post(new GroupSyncTask(groupSync, (byte) 4));
        svc.refreshPairs(true);
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 7: {
                TalkManager engine = this.service.engine;
                // Talking is toggled off only when a hold was in progress and outgoing audio is
                // active. holding is cleared in every case.
                if (this.service.holding && engine != null && engine.isTalking()) {
                    engine.releaseTalk();
                }
                this.service.holding = false;
                break;
            }
            case 3: {
                this.checkLongPress();
                break;
            }
            case 4: {
                this.service.updatePlaybackState(true);
                break;
            }
            case 5: {
                this.service.updatePlaybackState(false);
                break;
            }
            case 0: {
                this.service.loadPairKeys(this.service.retryConnectNow);
                break;
            }
            case 2: {
                this.service.loadPairKeys(true);
                break;
            }
            case 11: {
                this.startSession();
                break;
            }
            case 1: {
                Map resp;
                try {
                    // Any request failure ends the job quietly; nothing is retried here.
                    resp = this.service.network.initSigningKey().sendRequest("/api/talk/pairs", CryptoUtil.mapOf(), true);
                }
                catch (Throwable f) {
                    break;
                }
                ArrayList pairs = GroupSyncManager.getMapList(resp, "pairs");
                ArrayList pending = this.service.network.settings.getPending();
                long now = System.currentTimeMillis();
                boolean didMatch = false;
                boolean changed = false;
                for (Object item : pairs) {
                    Map row = (Map) item;
                    String pid = CryptoUtil.getString(row, "pair_id");
                    String pub = CryptoUtil.getString(row, "peer_pub");
                    String peerName = CryptoUtil.getString(row, "peer_name");
                    // peerKind keeps the server's phone and tv labels and treats everything else
                    // as car. wantKind below only separates phone from box, to match pending
                    // entries.
                    String peerKind = "phone".equals(CryptoUtil.getString(row, "peer_kind")) ? "phone" : ("tv".equals(CryptoUtil.getString(row, "peer_type")) ? "tv" : "car");
                    if (TalkUtils.isValidId22(pid)) {
                        PairRecord existing = this.service.network.settings.findPair(pid);
                        if (existing == null) {
                            String wantKind;
                            PendingPair hit = null;
                            wantKind = "phone".equals(CryptoUtil.getString(row, "peer_kind")) ? "phone" : "box";
                            // match a recent pending entry of the same kind by its public key
                            for (Object candidate : pending) {
                                PendingPair entry = (PendingPair) candidate;
                                String pendPub = entry.peerPub;
                                String derived = CryptoUtil.fingerprint(entry.myPub);
                                String derivedAgain = CryptoUtil.fingerprint(entry.myPub);
                                // A pending entry matches only if all of these hold: the public
                                // key is at least 80 characters and equals the entry's stored key,
                                // the entry's peerKind equals wantKind, and its timestamp is positive
                                // and less than an hour old. A timestamp up to a minute in the
                                // future is also accepted.
                                if (pub == null || pub.length() < 80 || !pub.equals(pendPub) || derivedAgain == null || !derivedAgain.equals(derived) || entry.timestamp <= 0L || now - entry.timestamp < -60000L || now - entry.timestamp >= 3600000L || !wantKind.equals(entry.peerKind)) continue;
                                hit = entry;
                                break;
                            }
                            // Server pairs without a matching pending entry are ignored and not
                            // saved.
                            if (hit == null) continue;
                            // The server's peer name wins; the pending entry's peerName is used only
                            // when the server sends none.
                            PairRecord pr = new PairRecord(pid, peerName == null ? hit.peerName : peerName, pub, hit.myPub, hit.priv, hit.kmode, now);
                            pr.type = peerKind;
                            this.service.network.settings.savePair(pr);
                            // Removing the matched entry means each pending request completes at
                            // most one pair.
                            pending.remove(hit);
                            ++this.service.adoptedCount;
                            changed = true;
                            didMatch = true;
                            continue;
                        }
                        // A known pair is left alone when the kind matches and the server name is
                        // empty or unchanged. Otherwise the stored labels and any live PairPeer
                        // session are updated, and status is republished.
                        if (peerKind.equals(existing.type) && (peerName == null || peerName.length() <= 0 || peerName.equals(existing.peerName))) continue;
                        this.service.network.settings.updatePairLabels(pid, peerName, peerKind);
                        TalkManager engine = this.service.engine;
                        if (engine == null) continue;
                        synchronized (engine) {
                            Peer ss = (Peer) engine.peers.get(pid);
                            if (ss instanceof PairPeer) {
                                PairPeer cs = (PairPeer) ss;
                                if (peerName != null && peerName.length() > 0) {
                                    cs.peerName = peerName;
                                }
                                cs.deviceType = peerKind;
                                engine.publishStatus();
                            }
                        }
                        continue;
                    }
                }
                // Drops pending entries older than an hour. Walking backwards keeps the remaining
                // indices valid as entries are removed.
                for (int i = pending.size() - 1; i >= 0; --i) {
                    PendingPair old = (PendingPair)pending.get(i);
                    if (now - old.timestamp <= 3600000L) continue;
                    pending.remove(i);
                    changed = true;
                }
                if (changed) {
                    this.service.network.settings.setPending(pending);
                }
                if (didMatch) {
                    // Keys for newly saved pairs are loaded later by ActionRunnable kind 6 on the
                    // engine queue, not here.
                    this.service.engineQueue.post(new ActionRunnable(this, (byte) 6));
                }
                break;
            }
            case 6: {
                TalkManager engine = this.service.engine;
                if (engine == null) break;
                this.service.saveState(engine);
                break;
            }
            case 10: {
                this.service.checkAutoUpdate(false);
                break;
            }
            case 8: {
                this.service.checkAutoUpdate(true);
                break;
            }
            case 9: {
                String waiting = "waiting for Wi-Fi / the user";
                try {
                    UpdateInfo u = TalkNetwork.fetchUpdate(this.service);
                    if (u != null) {
                        long pendVc = this.service.network.settings.getCounter("aupd_pend_vc");
                        long pendAt = this.service.network.settings.getCounter("aupd_pend_at");
                        // A version already marked pending within the last 24 hours is left to the
                        // installer and not started again.
                        if (pendVc == u.versionCode && System.currentTimeMillis() - pendAt < 86400000L) {
                            TalkService.autoUpdateStatus = "waiting for the user (" + pendVc + ")";
                            break;
                        }
                        boolean metered;
                        try {
                            metered = ((ConnectivityManager)this.service.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered();
                        }
                        catch (Throwable e) {
                            metered = true;
                        }
                        // Installs only on an unmetered network and, on API 26 and later, only
                        // when the app may request package installs. If the metered check itself
                        // fails, the network counts as metered.
                        if (!metered && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || this.service.getPackageManager().canRequestPackageInstalls())) {
                            // The current version, the pending version and the time are all
                            // recorded before the install starts.
                            this.service.network.settings.setCounter(TalkNetwork.getVersionCode(this.service), "aupd_from");
                            this.service.network.settings.setCounter(u.versionCode, "aupd_pend_vc");
                            this.service.network.settings.setCounter(System.currentTimeMillis(), "aupd_pend_at");
                            boolean ok = TalkNetwork.installUpdate(this.service, u, true, null);
                            if (!ok) {
                                this.service.network.settings.setCounter(0L, "aupd_from");
                                if ("busy".equals(TalkNetwork.lastError)) {
                                    // A busy installer clears the pending markers and reschedules
                                    // the retry in two minutes. Removing callbacks first keeps
                                    // only one retry queued.
                                    this.service.network.settings.setCounter(0L, "aupd_pend_vc");
                                    this.service.network.settings.setCounter(0L, "aupd_at");
                                    this.service.handler.removeCallbacks(this.service.autoUpdateRetry);
                                    this.service.handler.postDelayed(this.service.autoUpdateRetry, 120000L);
                                }
                            }
                            TalkService.autoUpdateStatus = ok ? "installing " + u.versionCode : "failed " + TalkNetwork.lastError;
                            break;
                        }
                        long noteVc = this.service.network.settings.getCounter("aupd_note_vc");
                        long noteAt = this.service.network.settings.getCounter("aupd_note_at");
                        // Otherwise the update screen is opened at most once per version per 24
                        // hours.
                        if (noteVc == u.versionCode && System.currentTimeMillis() - noteAt < 86400000L) {
                            TalkService.autoUpdateStatus = "waiting for Wi-Fi / the user";
                            break;
                        }
                        this.service.network.settings.setCounter(u.versionCode, "aupd_note_vc");
                        this.service.network.settings.setCounter(System.currentTimeMillis(), "aupd_note_at");
                        TalkNetwork.startActivity(this.service, new Intent(this.service, TalkActivity.class).setAction("app.britetro.talk.UPDATE"));
                        // Reaching here on an unmetered network means the install permission is
                        // missing.
                        TalkService.autoUpdateStatus = !metered ? "needs permission" : waiting;
                        break;
                    }
                    TalkService.autoUpdateStatus = "up to date";
                }
                finally {
                    // This runs on every exit, including the early breaks above.
                    this.service.updating = false;
                }
                break;
            }
            default: {
                // The default kind refreshes messages without forcing a retry, then checks whether
                // a refresh is due.
                this.service.loadPairKeys(false);
                this.service.refreshPairs(false);
                break;
            }
        }
    }
}
